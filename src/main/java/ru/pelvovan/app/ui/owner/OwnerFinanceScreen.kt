package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.FinanceReport
import ru.pelvovan.app.data.remote.OwnerFinance

// Builds the lazy list content of the owner finance screen: the header and the
// category, monthly, coach, LTV, churn and expense sections.
private fun LazyListScope.ownerFinanceScreenContent(
    report: FinanceReport,
    data: OwnerFinance,
    onBack: () -> Unit,
    viewModel: OwnerFinanceViewModel,
    state: State<OwnerFinanceUi>,
    addingExpense: MutableState<Boolean>,
) {
    item {
        ownerFinanceHeader(report, onBack, viewModel, state.value)
    }
    // Amounts arrive as strings; an unparseable amount counts as 0, so that category is hidden
    // along with zero and negative ones.
    val spentCats = report.byCategory.filter { (it.amount.toDoubleOrNull() ?: 0.0) > 0.0 }
    if (spentCats.isNotEmpty()) {
        item { spentSectionHeader() }
        // Keys are prefixed per section because lazy-list keys must be unique across the whole
        // list, and Compose throws on duplicates; category names must also be unique.
        items(
            items = spentCats,
            key = { "cat-${it.name}" },
        ) { categoryItemContent(spentCats, report, it) }
    }
    // A single month gives nothing to compare, so the chart needs at least two.
    if (report.monthly.size > 1) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                SectionKicker("Год по месяцам")
                MonthlyChart(report.monthly)
            }
        }
    }
    if (data.byCoach.isNotEmpty()) {
        item {
            coachSectionHeader()
        }
        val coaches = data.byCoach
        items(
            items = coaches,
            key = { "coach-${it.coachId}" },
        ) { coachItemContent(coaches, it) }
    }
    // A null or empty LTV block omits the whole section, header included.
    data.ltv?.let { ltv ->
        if (ltv.items.isNotEmpty()) {
            item {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    SectionKicker("Кто сколько принёс")
                    Text(
                        ltvNote(ltv.summary),
                        color = neutral700,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
            }
            val ltvRows = ltv.items
            items(
                items = ltvRows,
                key = { "ltv-${it.athleteId}" },
            ) { ltvItemContent(ltvRows, it) }
        }
    }
    // Months with no active and no churned athletes are dropped rather than shown as zero rows.
    val churnRows = data.churn.filter { it.active > 0 || it.churned > 0 }
    if (churnRows.isNotEmpty()) {
        item {
            churnSectionHeader()
        }
        items(
            items = churnRows,
            key = { "churn-${it.month}" },
        ) { churnItemContent(churnRows, it) }
    }
    // The expenses header is always shown, even with no expenses.
    item {
        ownerFinanceExpensesItem(data, addingExpense)
    }
    if (data.expenses.isEmpty()) {
        item {
            expensesEmptyState()
        }
    } else {
        val expenses = data.expenses
        items(
            items = expenses,
            key = { "expense-${it.id}" },
        ) { expenseItemContent(expenses, it) }
    }
    item { footerSection() }
}
