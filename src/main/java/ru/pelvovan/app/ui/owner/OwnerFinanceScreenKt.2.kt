package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ProgressBar3
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.ExpenseCategory
import ru.pelvovan.app.data.remote.FinanceCategoryTotal

private fun readFinanceState(state: State<OwnerFinanceState>): OwnerFinanceState = state.value

private fun readCategory(categoryState: MutableState<ExpenseCategory?>): ExpenseCategory? = categoryState.value

private fun writeCategory(categoryState: MutableState<ExpenseCategory?>, category: ExpenseCategory?) {
    categoryState.value = category
}

private fun readCoachId(coachIdState: MutableState<String?>): String? = coachIdState.value

private fun writeCoachId(coachIdState: MutableState<String?>, value: String?) {
    coachIdState.value = value
}

private fun readAmount(amountState: MutableState<String>): String = amountState.value

private fun writeAmount(amountState: MutableState<String>, value: String) {
    amountState.value = value
}

private fun readSpentOn(spentOnState: MutableState<String>): String = spentOnState.value

private fun writeSpentOn(spentOnState: MutableState<String>, value: String) {
    spentOnState.value = value
}

private fun readComment(commentState: MutableState<String>): String = commentState.value

private fun writeComment(commentState: MutableState<String>, value: String) {
    commentState.value = value
}

private fun onCategoryPicked(
    item: ExpenseCategory,
    categoryState: MutableState<ExpenseCategory?>,
    coachIdState: MutableState<String?>
) {
    writeCategory(categoryState, item)
    // Only salary expenses are tied to a coach
    if (item.kind != "salary") {
        // Clearing here keeps a coach picked under a salary category from being sent with a later
        // non-salary expense.
        writeCoachId(coachIdState, null)
    }
}

private fun onExpenseSubmit(
    picked: ExpenseCategory?,
    viewModel: OwnerFinanceViewModel,
    value: Double?,
    onBack: () -> Unit,
    spentOnState: MutableState<String>,
    coachIdState: MutableState<String?>,
    commentState: MutableState<String>
) {
    // Without a category nothing is sent and the screen stays open.
    if (picked == null) {
        return
    }
    val chosen = picked
    viewModel.addExpense(
        chosen.id,
        value ?: 0.0,
        readSpentOn(spentOnState),
        readCoachId(coachIdState),
        readComment(commentState)
    )
    // Leaves the screen as soon as addExpense returns.
    onBack()
}

@Composable
fun CategoryShareRow(item: FinanceCategoryTotal, total: Double) {
    // An amount that does not parse as a number counts as 0 in the share, while the text above
    // still shows the raw amount.
    val amount = item.amount.toDoubleOrNull() ?: 0.0
    // Zero or negative total gives share 0 instead of NaN or Infinity; 2500 of a 10000 total gives
    // share 0.25.
    val share = if (total > 0.0) (amount / total).toFloat() else 0.0f
    Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = item.name,
                modifier = Modifier.weight(1f),
                fontSize = 15.5.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.SemiBold,
                color = ink
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = money(item.amount),
                fontSize = 14.sp,
                lineHeight = 19.sp,
                fontWeight = FontWeight.SemiBold,
                color = ink
            )
        }
        Text(
            text = expenseKindText(item.kind) + " · " + ((share * 100f).toInt()) + " % расходов",
            fontSize = 13.sp,
            lineHeight = 18.sp,
            color = neutral700
        )
        Spacer(modifier = Modifier.height(7.dp))
        ProgressBar3(share)
    }
}
