/*
 * Shows and saves the pool's monthly and one-off prices for each school year listed in
 * state.prices, after triggering a load and showing a spinner or a retry error until prices
 * arrive. Each year gets a text draft built from its loaded numbers; every field is checked on
 * each recomposition by priceError, and its save button is enabled only when all five lines pass
 * and something differs from the loaded year or the year was never saved. Non-current years call
 * vm.savePrices straight from the button. The current year sets confirming instead, which opens a
 * dialog listing each changed line; saving happens from that dialog.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.PoolPriceYear
import ru.pelvovan.app.data.remote.PoolPricesRequest
import ru.pelvovan.app.data.remote.PoolPricesResponse
import ru.pelvovan.app.data.remote.priceJson

/** Upper sanity bound for one price line, in roubles. */
private const val PRICE_MAX = 1_000_000.0

/**
 * Builds the text draft from loaded numbers; the same result is both the initial draft and the
 * baseline that dirty and changed compare against with PriceForm equality.
 */
private fun priceForm(y: PoolPriceYear) = PriceForm(
    numText(y.firstChild),
    numText(y.otherChildren),
    numText(y.single),
    numText(y.singleAdult),
    numText(y.personal),
)

/** Why [text] is not a usable price line, or null when it is. Optional lines may
 *  stay blank; the others may not. */
private fun priceError(text: String, optional: Boolean): String? {
    // Blank is handled before parsing, so an optional blank line yields null and a required blank
    // one gets its own message rather than the parse error.
    if (text.isBlank()) return if (optional) null else "Укажите цену"
    val v = numIn(text)
    if (v == null) return "Числом, в рублях"
    // Parsed values outside 0..PRICE_MAX are rejected, e.g. "1000001" parses but exceeds the
    // bound.
    if (v < 0 || v > PRICE_MAX) return "От 0 до 1 000 000 ₽"
    return null
}

/** Human price: a whole number via [money], anything else as typed with the rouble sign. */
private fun rub(value: Double?): String = when {
    value == null -> "не указано"
    // A value equal to its truncated Long counts as whole: 1500.0 goes to money(1500), while
    // 1500.5 truncates to 1500.0, differs, and falls to the typed-text branch.
    value == value.toLong().toDouble() -> money(value.toLong())
    else -> "${numText(value)} ₽"
}

/**
 * The price form for each school year. Saving the current year asks for
 * confirmation first; any other year is saved directly.
 */
@Composable
fun PoolPricesPage(state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    // Keyed on Unit, so the load runs when the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadPrices() }
    val prices = state.prices
    if (prices == null) {
        Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding)) {
            ScreenHeader(SettingsPage.Prices.title, onBack = onClose)
            if (state.pricesFailed != null) {
                ErrorState("Цены не загрузились", state.pricesFailed, onRetry = vm::loadPrices)
            } else {
                Loading()
            }
        }
        // Nothing else renders until prices are non-null.
        return
    }
    // One editable form per year, reset when that year's loaded data changes.
    val forms =
        prices.years.map { y ->
            key(y.schoolYear) { rememberDraft(key = y, save = PriceForm.serializer()) { priceForm(y) } }
        }
    // True when any year's draft differs from its loaded data; indices line up because forms is
    // built by mapping prices.years in order.
    val dirty = forms.indices.any { forms[it].value != priceForm(prices.years[it]) }
    // The year whose "save" asked for confirmation — only the current year asks.
    var confirming by rememberSaveable { mutableStateOf<Int?>(null) }
    // Remembers which year's button was pressed last, so only that year shows the saving label and
    // the error.
    var savingYear by rememberSaveable { mutableStateOf<Int?>(null) }

    // The current year's price is live: altering it at once reprices the receipts
    // yet to be paid, so saving one is asked for, and spelled out.
    SettingsPageColumn(SettingsPage.Prices.title, "по ним считаются квитанции", dirty, onClose) {
        // One section per loaded year, in list order; i indexes both prices.years and forms.
        prices.years.forEachIndexed { i, year ->
            val current = year.schoolYear == prices.current
            val form = forms[i]
            SectionKicker(
                "${year.label}" +
                    if (current) " — текущий год" else " — следующий год",
            )
            Text(
                if (current) {
                    "По этим ценам считаются квитанции. Изменение сразу " +
                        "пересчитает неоплаченные квитанции этого месяца."
                } else {
                    "Начнут действовать с сентября: квитанции за сентябрь " +
                        "выставляются 28 августа уже по ним."
                },
                color = ink,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            SettingsNote(
                when {
                    // This branch is reached only when updatedAt is non-null, and the editor's
                    // name is appended only when updatedBy is present.
                    year.saved && year.updatedAt != null ->
                        "Сохранено ${formatDate(year.updatedAt!!)}" +
                            (year.updatedBy?.let { " · $it" } ?: "")
                    year.saved -> "Сохранено"
                    current ->
                        "Ещё не сохраняли — в форме цены действующего тарифа."
                    else ->
                        "Ещё не заданы — в форме цены ${prices.years.firstOrNull()?.label ?: "текущего года"}."
                },
                padding = Modifier.padding(top = 4.dp, bottom = 10.dp),
            )
            // Input is capped at ten characters before it reaches the draft; the same cap applies
            // to all five fields.
            PoolField(
                form.value.first,
                onValueChange = { form.value = form.value.copy(first = it.take(10)) },
                label = "Первый ребёнок, ₽ в месяц",
                keyboardType = KeyboardType.Decimal,
                enabled = !state.saving,
                error = priceError(form.value.first, optional = false),
            )
            Spacer(Modifier.height(12.dp))
            PoolField(
                form.value.other,
                onValueChange = { form.value = form.value.copy(other = it.take(10)) },
                label = "Второй и следующие, ₽ в месяц",
                keyboardType = KeyboardType.Decimal,
                enabled = !state.saving,
                error = priceError(form.value.other, optional = false),
            )
            Spacer(Modifier.height(12.dp))
            // The three one-off lines pass optional = true, so they may be left blank.
            PoolField(
                form.value.single,
                onValueChange = { form.value = form.value.copy(single = it.take(10)) },
                label = "Разовое посещение, дети, ₽",
                keyboardType = KeyboardType.Decimal,
                enabled = !state.saving,
                error = priceError(form.value.single, optional = true),
                hint = "Только в прайсе, на сайте",
            )
            Spacer(Modifier.height(12.dp))
            PoolField(
                form.value.singleAdult,
                onValueChange = { form.value = form.value.copy(singleAdult = it.take(10)) },
                label = "Разовое посещение, взрослые, ₽",
                keyboardType = KeyboardType.Decimal,
                enabled = !state.saving,
                error = priceError(form.value.singleAdult, optional = true),
                hint = "Только в прайсе, на сайте",
            )
            Spacer(Modifier.height(12.dp))
            PoolField(
                form.value.personal,
                onValueChange = { form.value = form.value.copy(personal = it.take(10)) },
                label = "Персональная тренировка, ₽",
                keyboardType = KeyboardType.Decimal,
                enabled = !state.saving,
                error = priceError(form.value.personal, optional = true),
                hint = "Только в прайсе",
            )

            // Recomputes the same checks the fields display, so the button can be enabled only
            // when no field shows an error.
            val valid = listOf(
                priceError(form.value.first, optional = false),
                priceError(form.value.other, optional = false),
                priceError(form.value.single, optional = true),
                priceError(form.value.singleAdult, optional = true),
                priceError(form.value.personal, optional = true),
            ).all { it == null }
            // A never-saved year can be saved even unedited, because !year.saved alone makes it
            // count as changed.
            val changed = form.value != priceForm(year) || !year.saved
            Spacer(Modifier.height(14.dp))
            // While the confirm dialog is open its own error line shows state.error, so it is not
            // repeated under the button.
            if (confirming == null && savingYear == year.schoolYear)
                SettingsError(state.error)
            // Clearing the error first keeps a previous failure from showing against the new
            // attempt; a current year only opens confirmation here, and other years save with an
            // empty completion callback.
            PoolButton(
                if (state.saving && savingYear == year.schoolYear) "Сохраняем…"
                else "Сохранить цены ${year.label}",
                onClick = {
                    vm.clearError()
                    savingYear = year.schoolYear
                    if (current) confirming = year.schoolYear
                    else vm.savePrices(year.schoolYear, year.label, form.value.toRequest()) {}
                },
                enabled = valid && changed && !state.saving,
                fullWidth = true,
            )
        }
        SettingsNote(
            "Цены одни для всех групп. Разовое посещение и персональная " +
                "тренировка только показываются в прайсе — квитанций по ним приложение не выставляет.",
            padding = Modifier.padding(top = 16.dp),
        )
    }

    // confirming holds a school year rather than an index, so the lookup survives a reload that
    // reorders years.
    confirming?.let { y ->
        val i = prices.years.indexOfFirst { it.schoolYear == y }.takeIf { it >= 0 } ?: return@let
        val year = prices.years[i]
        // The draft is read at composition, so the dialog lists and saves the values shown at that
        // moment.
        val form = forms[i].value
        // listOfNotNull keeps only lines whose parsed value differs from the loaded one; an
        // untouched line compares equal in change and is dropped.
        val changes = listOfNotNull(
            change("Первый ребёнок", year.firstChild, numIn(form.first)),
            change("Второй и следующие", year.otherChildren, numIn(form.other)),
            change("Разовое, дети", year.single, numIn(form.single)),
            change("Разовое, взрослые", year.singleAdult, numIn(form.singleAdult)),
            change("Персональная тренировка", year.personal, numIn(form.personal)),
        )
        // Dismissing or cancelling only clears confirming; the draft keeps its edits.
        PoolDialog(
            title = "Новые цены на ${year.label}?",
            onDismiss = { confirming = null },
            confirm = {
                PoolButton(
                    "Отмена",
                    onClick = { confirming = null },
                    variant = PoolButtonVariant.Secondary,
                )
                PoolButton(
                    "Сохранить",
                    onClick = {
                        vm.savePrices(year.schoolYear, year.label, form.toRequest()) {
                            // The dialog closes only from this completion callback that savePrices
                            // receives, so it stays open while the save is pending.
                            confirming = null
                        }
                    },
                    enabled = !state.saving,
                )
            },
        ) {
            Text(
                "Изменение сразу пересчитает неоплаченные квитанции этого " +
                    "месяца. Оплаченные не меняются.",
                color = ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            changes.forEach {
                Text(
                    it,
                    modifier = Modifier.padding(top = 6.dp),
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 19.sp,
                )
            }
            // Errors from the save are shown inside the dialog so the user sees them without
            // closing it.
            state.error?.let { SettingsError(it) }
        }
    }
}

/** Before/after sentence for the one price line that differs; null when unchanged. */
private fun change(label: String, was: Double?, now: Double?): String? =
    if (was == now) null else "$label: ${rub(was)} → ${rub(now)}"

/**
 * The two required lines fall back to 0.0 if numIn gives null, though the button calling this is
 * enabled only when priceError accepted both; the optional lines pass numIn's result through, with
 * singleAdult wrapped by priceJson.
 */
private fun PriceForm.toRequest() = PoolPricesRequest(
    firstChild = numIn(first) ?: 0.0,
    otherChildren = numIn(other) ?: 0.0,
    single = numIn(single),
    singleAdult = priceJson(numIn(singleAdult)),
    personal = numIn(personal),
)
