package ru.pelvovan.app.ui.admin

import kotlin.math.roundToLong

import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.FirstMonthFacts

private class FmState(facts: FirstMonthFacts, forCard: Boolean) {
    val cur: String = run {
        val fromApi = facts.current?.period?.let { ym(it) }
        if (fromApi != null && fromApi.length == 7) fromApi else today().take(7)
    }
    val yearStart: String = run {
        val fromApi = facts.schoolYearStart?.let { ym(it) }
        fromApi?.takeIf { it.length == 7 } ?: run {
            // School year starts in September
            val y = cur.take(4).toInt()
            // A cur of 2025-03 gives a year start of 2024-09.
            val yr = if (cur.takeLast(2).toInt() >= 9) y else y - 1
            "$yr-09"
        }
    }
    val existing: Map<String, Double> = facts.existing.associate { ym(it.period) to it.amount }
    /**
     * Length-7 yyyy-MM strings compare correctly as text. For a card, months already in existing
     * are dropped.
     */
    val earlier: List<String> = facts.months
        .map { ym(it.period) }
        .filter { it.length == 7 && it >= yearStart && it < cur && (!forCard || !existing.containsKey(it)) }
        .distinct()
        .sorted()
    val nowOk: Boolean = !forCard || !existing.containsKey(cur)
    val price: Long? = facts.familyPrice?.roundToLong()
    /**
     * Without an explicit half, price is halved and rounded, so 4501 gives 2251.
     */
    val half: Long? = facts.half?.roundToLong() ?: price?.let { (it / 2.0).roundToLong() }
    /**
     * From yearStart 2024 this builds 2024/25.
     */
    val schoolYear: String = facts.schoolYear?.takeIf { it.isNotBlank() } ?: run {
        val y = yearStart.take(4).toInt()
        "$y/${((y + 1) % 100).toString().padStart(2, '0')}"
    }
}
