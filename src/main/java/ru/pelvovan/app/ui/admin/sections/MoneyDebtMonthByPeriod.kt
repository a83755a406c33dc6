/*
 * Orders debt months by ascending period, using the period's natural ordering.
 */
package ru.pelvovan.app.ui.admin.sections

import java.util.Comparator

import ru.pelvovan.app.data.remote.MoneyDebtMonth

/** Месяцы задолженности по возрастанию периода. */
class MoneyDebtMonthByPeriod : Comparator<MoneyDebtMonth> {
    /**
     * compareValues delegates to the periods' own compareTo and treats a null as smaller than any
     * value.
     */
    override fun compare(a: MoneyDebtMonth, b: MoneyDebtMonth): Int = compareValues(a.period, b.period)
}
