/*
 * Loads the rows of people who are missing something, then splits them into tabs with `matches`
 * and shows a count on each tab. Each row can get a reminder, and on the certificate tab it can
 * also be marked as having a paper certificate. `load`, `remind` and `paper` share the Compose
 * state above. The `sending` flag allows one server action at a time, and each action reloads the
 * list when it finishes, whether it succeeds or fails. The helper functions at the end pick, for a
 * tab, whether a row belongs, its reminder date and its explanatory note.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.healthIssueText
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.MissingRow
import ru.pelvovan.app.data.remote.PaperCertRequest
import ru.pelvovan.app.data.remote.RemindRequest
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone

/**
 * «Кому напомнить» — пропущенное по вкладкам [Missing], у каждой строки
 * своя кнопка напоминания.
 *
 * [only] задаёт начальную вкладку; без него после первой загрузки
 * выбирается первая непустая.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MissingScreen(only: Missing?, onBack: () -> Unit) {
    val pool = LocalPool.current
    val scope = rememberCoroutineScope()
    // Starts on `only` if given, otherwise on CERT until the first successful load picks a tab.
    var tab by remember { mutableStateOf(only ?: Missing.CERT) }
    // Null means nothing has loaded yet. The list area then shows a spinner or an error instead of
    // rows, and pull-to-refresh is not shown as active.
    var rows by remember { mutableStateOf<List<MissingRow>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Ошибка напоминания или отметки справки, видна поверх списка.
    var actionError by remember { mutableStateOf<String?>(null) }
    // Кому только что напомнили, по ключу «вкладка-id».
    var reminded by remember { mutableStateOf(setOf<String>()) }
    // Shared by `remind` and `paper`. While it is true, both return early and every action button
    // is disabled.
    var sending by remember { mutableStateOf(false) }
    // Кому допуск записан по бумажной справке.
    var onPaper by remember { mutableStateOf(setOf<String>()) }
    // Starts true because the `LaunchedEffect` below calls `load` on first composition.
    var loading by remember { mutableStateOf(true) }

    // On failure only `error` is set, and earlier rows stay on screen. On success `error` is
    // cleared. `loading` is reset in both cases.
    fun load() {
        loading = true
        scope.launch {
            runCatching { pool.api.missing() }
                .onSuccess {
                    // Read before `rows` is overwritten, so the tab is chosen automatically only
                    // on the first successful load. Later refreshes keep the tab the user picked.
                    val first = rows == null
                    rows = it.items
                    error = null
                    if (only == null && first) {
                        // Picks the first `Missing` entry, in declaration order, that has at least
                        // one matching row. If the items match no tab, it falls back to CERT.
                        tab = Missing.entries.firstOrNull { m -> it.items.any { matches(m, it) } }
                            ?: Missing.CERT
                    }
                }
                .onFailure { error = userMessage(it) }
            loading = false
        }
    }

    // Skips the call when there are no ids or another action is running. Reminded keys combine the
    // tab's kind and the id, so reminding someone about payment does not mark them as reminded
    // about the certificate.
    fun remind(what: Missing, ids: List<String>) {
        if (ids.isEmpty() || sending) return
        sending = true
        actionError = null
        scope.launch {
            runCatching { pool.api.remind(RemindRequest(what.kind, ids)) }
                .onSuccess { reminded = reminded + ids.map { "${what.kind}-$it" } }
                .onFailure { actionError = userMessage(it) }
            sending = false
            // The reload runs after `sending` is cleared and fetches the server's reminder dates.
            // The local `reminded` set keeps showing "just now" for the rows reminded here.
            load()
        }
    }

    /** Справку принесли на бумаге — отмечаем её на сервере. */
    fun paper(row: MissingRow) {
        if (sending) return
        sending = true
        actionError = null
        // Only an explicit `false` in `certRequired` gives "clearance". Both `true` and null give
        // "enterobiasis".
        val kind = if (row.certRequired == false) "clearance" else "enterobiasis"
        val id = row.id
        scope.launch {
            runCatching { pool.api.paperCertificate(PaperCertRequest(id, kind)) }
                .onSuccess { onPaper = onPaper + id }
                .onFailure { actionError = userMessage(it) }
            sending = false
            load()
        }
    }

    PoolBackHandler(onBack = onBack)
    // Keyed on `Unit`, so the load starts once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    val list = rows
    // The refresh indicator spins only over an existing list. The first load shows `Loading`
    // inside the list instead.
    PoolRefreshBox(refreshing = loading && list != null, onRefresh = ::load) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    ScreenHeader(title = "Кому напомнить", onBack = onBack)
                }
            }
            // Until the first load succeeds, only the header and the spinner or error are added.
            // The early return skips the tabs and rows.
            if (list == null) {
                item {
                    if (error == null) Loading()
                    else ErrorState("Не удалось загрузить", error, onRetry = ::load)
                }
                return@LazyColumn
            }

            item {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    // Each label carries its tab's row count, for example "title · 3". Tabs map to
                    // and from positions in `Missing.entries`.
                    PoolSegment(
                        labels = Missing.entries.map { "${it.title} · ${list.count { r -> matches(it, r) } }" },
                        selected = Missing.entries.indexOf(tab),
                        onSelect = { tab = Missing.entries[it] },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    actionError?.let {
                        Text(it, color = magenta700, fontSize = 13.sp, lineHeight = 17.sp)
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }

            // Кому ещё не напоминали — наверху.
            val shown = list.filter { matches(tab, it) }
                .sortedBy { remindedAt(tab, it) }

            // `shown` is filtered and sorted before this check. `sortedBy` puts rows with a null
            // reminder date first and orders the rest by plain string comparison.
            if (shown.isEmpty()) {
                item { CaughtUp("Все обработаны") }
                return@LazyColumn
            }

            // The key includes the tab's kind, so the same person has a different item key on each
            // tab.
            items(shown.size, key = { "${tab.kind}-${shown[it].id}" }) { i ->
                val row = shown[i]
                // `done` comes from local state only and lasts until the screen leaves
                // composition.
                val done = "${tab.kind}-${row.id}" in reminded
                val remindedOn = remindedAt(tab, row)
                Column(Modifier.fillMaxWidth().poolBlock()) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                row.name + (row.birthYear?.let { ", $it" } ?: ""),
                                color = ink,
                                fontSize = 15.5.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 20.sp,
                            )
                            // Отчисленные и выбывшие из группы выделены цветом.
                            row.expelledOn?.let { day ->
                                Text(
                                    "отчислен(а) ${formatDate(day)}" +
                                        (row.groupName?.let { " из «$it»" } ?: ""),
                                    color = magenta700,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 17.sp,
                                )
                            } ?: if (row.gone) Text(
                                "не в группе",
                                color = magenta700,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 17.sp,
                            ) else Unit
                            // The secondary line joins the tab's note and the phone with " · ". A
                            // blank phone shows "телефон не указан".
                            Text(
                                listOf(
                                    note(tab, row),
                                    row.parentPhone.takeIf { it.isNotBlank() }
                                        ?.let { formatPhone(it) } ?: "телефон не указан",
                                ).joinToString(" · "),
                                color = neutral700,
                                fontSize = 13.sp,
                                lineHeight = 17.sp,
                            )
                        }
                        // Позвонить — рядом с номером.
                        row.parentPhone.takeIf { it.isNotBlank() }?.let { phone ->
                            Spacer(Modifier.width(12.dp))
                            // Keeps only the digits and adds a leading plus, for example "8 (900)
                            // 123-45-67" becomes "tel:+89001234567".
                            PoolButton(
                                text = "Позвонить",
                                onClick = { openUrl("tel:+${phone.filter(Char::isDigit)}") },
                                variant = PoolButtonVariant.Secondary,
                                small = true,
                                icon = Res.drawable.ic_phone,
                            )
                        }
                    }
                    FlowRow(
                        Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // On the CERT tab, a certificate with "pending" status replaces all
                        // reminder controls with a pointer to the certificates screen.
                        if (tab == Missing.CERT && row.healthStatus == "pending") {
                            Note("справка на проверке — примите её в «Справках»")
                        } else when {
                            // `done` is checked before `remindedOn`, so a reminder sent on this
                            // screen shows "just now" even after the reload brings back a date.
                            done -> Note("напомнили только что")
                            remindedOn != null -> {
                                Note("напомнили ${formatDate(remindedOn)}")
                                PoolButton(
                                    text = "Ещё раз",
                                    onClick = { remind(tab, listOf(row.id)) },
                                    variant = PoolButtonVariant.Ghost,
                                    enabled = !sending,
                                    small = true,
                                )
                            }
                            else -> PoolButton(
                                text = tab.remind,
                                onClick = { remind(tab, listOf(row.id)) },
                                variant = PoolButtonVariant.Ghost,
                                enabled = !sending,
                                small = true,
                            )
                        }
                        // The paper button appears on every CERT row, whatever its reminder state,
                        // unless that id was already marked here.
                        if (tab == Missing.CERT) {
                            if (row.id in onPaper) {
                                Note("допуск записан")
                            } else {
                                PoolButton(
                                    text = "Принесли на бумаге",
                                    onClick = { paper(row) },
                                    variant = PoolButtonVariant.Ghost,
                                    enabled = !sending,
                                    small = true,
                                )
                            }
                        }
                    }
                }
            }

            item {
                Spacer(Modifier.height(poolScreenPadding))
                // Placed after the rows so it is shown only when the current tab has rows.
                ListFootnote("Напоминание уходит в Telegram родителю или, если он не подключался, в СМС. Пишем не больше раза в сутки.")
                Spacer(Modifier.height(poolScreenPadding))
            }
        }
    }
}

/** Серая пометка в строке. */
@Composable
private fun Note(text: String) {
    // Gives notes vertical padding so they sit in the same flow row as the small buttons.
    Text(
        text,
        color = neutral700,
        fontSize = 12.5.sp,
        lineHeight = 16.sp,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
    )
}

/**
 * For CERT, a non-null `cleared` decides alone: `false` includes the row and `true` excludes it.
 * When it is null, the row needs `noCert` and a `certRequired` that is not `false`, so null
 * `certRequired` counts as required.
 */
private fun matches(tab: Missing, r: MissingRow): Boolean = when (tab) {
    Missing.CERT -> r.cleared?.not() ?: (r.noCert && r.certRequired != false)
    Missing.UNPAID -> r.unpaid
    Missing.DOCS -> r.noDocs
}

/**
 * Picks the reminder date field that belongs to the tab, so each tab sorts and labels rows by its
 * own reminders.
 */
private fun remindedAt(tab: Missing, r: MissingRow): String? = when (tab) {
    Missing.CERT -> r.remindedCert
    Missing.UNPAID -> r.remindedPayment
    Missing.DOCS -> r.remindedDocs
}

/**
 * For CERT, the health-status text is used only when `certRequired` is explicitly `false` and
 * `cleared` is known. Otherwise the note shows the expiry date or says there was no certificate.
 */
private fun note(tab: Missing, r: MissingRow): String = when (tab) {
    Missing.CERT ->
        if (r.certRequired == false && r.cleared != null) healthIssueText(r.healthStatus)
        else r.certValidTo?.let { "справка истекла ${formatDate(it)}" } ?: "справки не было"
    Missing.UNPAID -> unpaidNote(r)
    Missing.DOCS -> "анкета для договора не заполнена"
}

/**
 * Пояснение для неоплаченных: невыставленная квитанция, неоплаченные месяцы
 * с суммой долга или дата, по которую оплачено.
 */
private fun unpaidNote(r: MissingRow): String {
    // An unbilled row is explained before any debt. It names its first unpaid month, or "этот
    // месяц" when the list is null or empty.
    if (r.unbilled) {
        val month = r.unpaidMonths?.firstOrNull()?.let(::monthName) ?: "этот месяц"
        return "квитанция за $month не выставлена, оплаты нет"
    }
    val months = r.unpaidMonths
    if (!months.isNullOrEmpty()) {
        val names = months.joinToString(", ") { monthName(it) }
        // Chooses the plural "не оплачены" for two or more months and the singular otherwise.
        val many = months.size > 1
        // Debts below 1, or a null debt, add no amount. The rest are rounded with `Math.rint`,
        // which rounds halves to even, so 1499.5 becomes 1500 and 2.5 becomes 2.
        val owed = r.owed?.takeIf { it >= 1 }
            ?.let { " · ${money(Math.rint(it).toLong())}" }
            ?: ""
        return (if (many) "не оплачены" else "не оплачен") + " $names$owed"
    }
    // Reached when the row is not unbilled and has no unpaid months. It shows the paid-to date, or
    // "оплаты не было" when that date is null.
    return r.paidTo?.let { "оплачено по ${formatDate(it)}" } ?: "оплаты не было"
}
