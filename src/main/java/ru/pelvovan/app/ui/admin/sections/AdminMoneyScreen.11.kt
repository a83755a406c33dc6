package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlin.math.roundToInt
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolSpacing
import ru.pelvovan.app.core.design.PoolText
import ru.pelvovan.app.core.design.PoolTheme
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.MoneyOverpayCase
import ru.pelvovan.app.data.remote.MoneyRow

/**
 * Диалог оплаты за месяц. Сумма по умолчанию — недоплата за месяц за вычетом части,
 * уже покрытой кредитом, переносом или прогнозом.
 */
@Composable
private fun PayMethodDialog(
    row: MoneyRow,
    month: String,
    loadCase: suspend () -> MoneyOverpayCase?,
    onPick: (method: String, plan: PayPlan) -> Unit,
    onClose: () -> Unit,
) {
    val athleteId = row.athleteId
    // The case reloads whenever the athlete or month changes and stays null until loaded, so the
    // fee falls back to the row's own figures meanwhile.
    val case by produceState<MoneyOverpayCase?>(null, athleteId, month) {
        value = loadCase()
    }

    val cover = row.covered[month]
    val coverPart = cover?.let {
        // Only a partial cover by credit, rollover or projection reduces the amount; a full cover
        // counts as zero here.
        if (!it.full && (it.by == "credit" || it.by == "rolled" || it.projected)) it.amount else 0.0
    } ?: 0.0
    // The month key is the first day of the month, so today's "yyyy-MM-" prefix gets "01"
    // appended.
    val isCurrent = month == today().take(8) + "01"
    // Fallback order: billed amount plus outside debt when billed is positive, then the case's
    // billed minus paid (floored at 0), then the expected price for the current month only, then
    // 0.
    val fee = row.billed[month]?.takeIf { it > 0.0 }?.let { it + (row.debt[month]?.outside ?: 0.0) }
        ?: case?.let { kotlin.math.max(0.0, it.billed - it.paid) }
        ?: (if (isCurrent) row.expected?.price else null)
        ?: 0.0
    // Example: fee 3000 and coverPart 1200 give 1800; this never goes below 0.
    val default = kotlin.math.max(0.0, fee - coverPart)

    var amt by remember(athleteId, month) { mutableStateOf("") }
    var amtTouched by remember(athleteId, month) { mutableStateOf(false) }
    // The field is prefilled only until the user edits it, and again when the default changes, for
    // example once the case loads.
    LaunchedEffect(default) { if (!amtTouched && default > 0.0) amt = default.roundToInt().toString() }
    // Spaces and commas are accepted, so "1 500,5" parses as 1500.5; empty text gives null.
    val amtVal = amt.replace(" ", "").replace(',', '.').toDoubleOrNull()
    // Разница между суммой по умолчанию и введённой, с точностью до копеек.
    val overDelta = if (amtVal != null && default > 0.0) (((default - amtVal) * 100).roundToInt()) / 100.0 else 0.0
    var fixReceipt by remember(athleteId, month) { mutableStateOf(false) }
    var overChoice by remember(athleteId, month) { mutableStateOf<String?>(null) }
    // Debts below 0.01 are dropped as rounding leftovers.
    val debts = (case?.debtMonths ?: emptyList()).filter { it.owed >= 0.01 }.sortedBy { it.period }
    // Более ранние выставленные, но не оплаченные и не покрытые месяцы — только если долг не учтён в кейсе.
    val refundMonths = if (case != null && !(case!!.debtIn > 0.5)) row.billed.keys.filter {
        it < month && (row.billed[it] ?: 0.0) > 0.0 && row.paid[it] == null &&
            row.covered[it]?.full != true
    }.sorted() else emptyList<String>()
    // Выбор по умолчанию: долг, если он есть, иначе баланс.
    val over = overChoice ?: if (debts.isNotEmpty()) "debt" else "balance"

    fun paySelected(method: String) {
        // An amount counts as an overpayment only against a positive default; when the default is
        // 0, no amount is treated as over.
        val overK = amtVal != null && default > 0.0 && amtVal > default
        onPick(method, PayPlan(
            amount = amtVal,
            asCredit = overK && method in creditMethods,
            returnOverpay = overK && fixReceipt,
            settleOverpay = overK && !fixReceipt && over == "back",
            carryOver = overK && !fixReceipt && over == "balance",
            applyCurrent = !overK || over == "debt",
            settleDebts = debts.map { it.period },
            includeCurrent = case?.let { it.debtIn > 0.5 } ?: false,
            settleRefunds = refundMonths,
            returnCurrent = overK && over == "debt",
            overpay = if (overK) overDelta else 0.0,
        ))
        // Clearing the choice lets the default (debt or balance) be recomputed for the next
        // payment.
        overChoice = null
    }

    PoolDialog(title = "Оплата за ${monthTitle(month)}", onDismiss = onClose,
        actions = { PoolButton("Отмена", onClose, PoolButtonVariant.Secondary) }) {
        // This must match the condition in paySelected, or the controls shown will disagree with
        // the plan that is sent.
        val overK = amtVal != null && default > 0.0 && amtVal > default
        var method by remember(row.athleteId, month) { mutableStateOf(PayMethods.first()) }

        // Сумма — в самом инпуте, по умолчанию недоплата.
        Text("Сумма, ₽", style = PoolText.Body, color = PoolTheme.colors.onSurfaceSecondary)
        Spacer(Modifier.height(PoolSpacing.xxs))
        OutlinedTextField(amt, { v -> amtTouched = true; amt = v.filter { c -> c.isDigit() || c == ',' || c == '.' || c == ' ' } },
            placeholder = { Text("0") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            colors = poolTextFieldColors())
        if (overK) {
            Spacer(Modifier.height(PoolSpacing.sm))
            PoolButton(if (fixReceipt) "Убрать возврат" else "Вернуть переплату", onClick = {
                fixReceipt = !fixReceipt; overChoice = null
            })
            Spacer(Modifier.height(PoolSpacing.xs))
            PoolButton("Перенести как ошибку", onClick = { fixReceipt = false; overChoice = null })
            Spacer(Modifier.height(PoolSpacing.sm))

            if (fixReceipt) {
                Text("Передаётся Кассе — решение в «Возвраты и запросы».", style = PoolText.Small,
                    color = PoolTheme.colors.onSurfaceVariant)
            }
        }

        if (!overK) {
            // Выбор способа оплаты.
            Spacer(Modifier.height(PoolSpacing.md))
            Text("Как", style = PoolText.Body, color = PoolTheme.colors.onSurfaceSecondary)
            Spacer(Modifier.height(PoolSpacing.xs))
            PoolRadioRow {
                PayMethods.forEach { m -> PoolFilterChip(payMethodLabel(m), m == method, onClick = { method = m }) }
            }
        }

        if (!overK) {
            // В сегменте только те варианты, что применимы к ситуации.
            val includeCur = case?.let { it.debtIn > 0.5 } ?: false
            val segs = buildList {
                if (debts.isNotEmpty()) add("debt" to "Перенести на будущее")
                if (includeCur) add(
                    "balance" to "Закрыть хвост года",
                )
            }
            if (segs.isNotEmpty()) {
                Spacer(Modifier.height(PoolSpacing.md))
                Text("Оплата над желаемым полем — как перенести в этот месяц?", style = PoolText.Small,
                    color = PoolTheme.colors.onSurfaceVariant)
                Spacer(Modifier.height(PoolSpacing.xs))
                PoolRadioRow {
                    segs.forEach { (t, label) ->
                        PoolFilterChip(label, over == t, onClick = { overChoice = t })
                    }
                }
            }
        }

        if (needsReceipt(method)) {
            Spacer(Modifier.height(PoolSpacing.md))
            PoolButton("Оформить платёж заранее", onClick = { paySelected(method) })
        } else {
            // The button stays disabled while the amount is empty or cannot be parsed.
            val actionable = amtVal != null
            Spacer(Modifier.height(PoolSpacing.md))
            PoolButton("Оформить платёж", onClick = { paySelected(method) }, enabled = actionable)
        }
    }
}
