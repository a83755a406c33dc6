/*
 * Lets an admin pick the month a child starts and whether that month costs the full family price
 * or half, then confirm. Until the ask's facts load, the dialog shows a spinner. FmState then
 * derives the current month, the earlier school-year months, the prices and a year label. The
 * choice leaves through onConfirm: card targets need a month, while approvals may skip the
 * receipt.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong

import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.FirstMonthChoice
import ru.pelvovan.app.data.remote.FirstMonthFacts

/** «2026-09» from a period or a date. */
private fun ym(period: String): String = period.take(7)

/**
 * «Первый месяц»: с какого месяца ребёнок ходит и сколько взять за этот месяц (вся цена семьи
 * или половина). Квитанция выставляется за выбранный месяц и следующие до текущего; при
 * одобрении заявки можно обойтись без квитанции. Пока факты грузятся — спиннер.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FirstMonthDialog(ask: FirstMonthAsk, onConfirm: (FirstMonthChoice) -> Unit, onDismiss: () -> Unit) {
    val target = ask.target
    val who = when (target) {
        is FirstMonthTarget.Card -> target.name
        is FirstMonthTarget.Approve -> target.request.athleteName ?: target.request.who
    }
    val facts = ask.facts
    // Rebuilt when the facts object changes, which also resets month and half below.
    val fm = remember(facts) { facts?.let { FmState(it, target is FirstMonthTarget.Card) } }
    // Earlier school-year months plus the current one when nowOk; empty until facts load.
    val months = fm?.let { it.earlier + listOfNotNull(it.cur.takeIf { _ -> it.nowOk }) }.orEmpty()
    // Suggested month if offered, else the last offered month, else null.
    var month by remember(facts) { mutableStateOf(facts?.suggest?.target?.let(::ym)?.takeIf { it in months } ?: months.lastOrNull()) }
    var half by remember(facts) { mutableStateOf(false) }
    val amount = if (half) fm?.half else fm?.price
    // Confirming with no month sends "none" and no amount; the date prefers the dialog's own over
    // the facts' start date.
    PoolDialog("Первый месяц: $who", onDismiss, actions = {
        PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary, enabled = !ask.busy)
        PoolButton(
            if (ask.busy) "Выставляем…" else "Готово",
            { onConfirm(FirstMonthChoice(month ?: "none", ask.dialogDate ?: facts?.startDate, amount?.toDouble().takeIf { month != null })) },
            enabled = fm != null && !ask.busy && (month != null || target is FirstMonthTarget.Approve),
        )
    }) {
        // Returns from the content lambda, so nothing below draws until facts arrive.
        if (fm == null) return@PoolDialog Loading()
        Text(
            "Учебный год ${fm.schoolYear}. С какого месяца ребёнок ходит — квитанция за него и за месяцы после, где её ещё нет.",
            color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            months.forEach { m ->
                PoolButton(monthTitle("$m-01"), { month = m }, if (m == month) PoolButtonVariant.Primary else PoolButtonVariant.Secondary, compact = true)
            }
            // Only approvals may skip the receipt, which sets month to null.
            if (target is FirstMonthTarget.Approve) {
                PoolButton("Без квитанции", { month = null }, if (month == null) PoolButtonVariant.Primary else PoolButtonVariant.Secondary, compact = true)
            }
        }
        // Shown only with a chosen month and a known price; the half button also needs a half
        // amount.
        if (month != null && fm.price != null) {
            Spacer(Modifier.height(10.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                PoolButton("Весь месяц · ${money(fm.price)}", { half = false }, if (!half) PoolButtonVariant.Primary else PoolButtonVariant.Secondary, compact = true)
                fm.half?.let { h -> PoolButton("Половина · ${money(h)}", { half = true }, if (half) PoolButtonVariant.Primary else PoolButtonVariant.Secondary, compact = true) }
            }
        }
        ask.error?.let { Text(it, color = magenta700, fontSize = 13.5.sp, lineHeight = 18.sp) }
    }
}

private class FmState(facts: FirstMonthFacts, forCard: Boolean) {
    val cur: String = run {
        val fromApi = facts.current?.period?.let { ym(it) }
        // Falls back to today's month when the API period is missing or is not seven characters
        // long.
        if (fromApi != null && fromApi.length == 7) fromApi else today().take(7)
    }
    val yearStart: String = run {
        val fromApi = facts.schoolYearStart?.let { ym(it) }
        fromApi?.takeIf { it.length == 7 } ?: run {
            // School year starts in September
            val y = cur.take(4).toInt()
            // September or later starts the school year in this calendar year: month 10 keeps y,
            // month 3 gives y - 1.
            val yr = if (cur.takeLast(2).toInt() >= 9) y else y - 1
            "$yr-09"
        }
    }
    /**
     * Duplicate months keep the last amount.
     */
    val existing: Map<String, Double> = facts.existing.associate { ym(it.period) to it.amount }
    /**
     * String comparison works on zero-padded YYYY-MM; keeps months from yearStart up to but not
     * including cur, and drops already billed ones for cards.
     */
    val earlier: List<String> = facts.months
        .map { ym(it.period) }
        .filter { it.length == 7 && it >= yearStart && it < cur && (!forCard || !existing.containsKey(it)) }
        .distinct()
        .sorted()
    /**
     * Cards are offered the current month only while it has no receipt.
     */
    val nowOk: Boolean = !forCard || !existing.containsKey(cur)
    val price: Long? = facts.familyPrice?.roundToLong()
    /**
     * Otherwise the rounded price is halved with .5 rounding up: 1001 gives 501.
     */
    val half: Long? = facts.half?.roundToLong() ?: price?.let { (it / 2.0).roundToLong() }
    /**
     * Fallback label is the start year, a slash, then the next year's last two digits padded, so a
     * year ending in 99 gives 00.
     */
    val schoolYear: String = facts.schoolYear?.takeIf { it.isNotBlank() } ?: run {
        val y = yearStart.take(4).toInt()
        "$y/${((y + 1) % 100).toString().padStart(2, '0')}"
    }
}
