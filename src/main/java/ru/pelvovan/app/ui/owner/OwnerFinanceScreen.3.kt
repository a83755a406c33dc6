package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.today

// Form for recording a new expense: amount, date, comment, category and,
// for salary payments, the coach who receives it.
@Composable
private fun OwnerNewExpenseScreen(viewModel: OwnerFinanceViewModel, onBack: () -> Unit) {
    val data = viewModel.state.collectAsStateWithLifecycle().value.data
    val categories = data?.categories.orEmpty()
    val coaches = data?.coaches.orEmpty()
    // The default is taken once, from the categories present on the first composition. Later
    // changes to the list do not reset it.
    var category by remember { mutableStateOf(categories.firstOrNull()) }
    var coachId by remember { mutableStateOf<String?>(null) }
    var amount by remember { mutableStateOf("") }
    var spentOn by remember { mutableStateOf(today()) }
    var comment by remember { mutableStateOf("") }
    // Copied into a local val so the null checks below can smart-cast it, which a delegated `var`
    // does not allow.
    val picked = category
    // Accepts a comma as decimal separator, so "12,5" parses as 12.5. Empty input or several
    // separators give null, which keeps submit disabled.
    val amountValue = amount.replace(',', '.').trim().toDoubleOrNull()
    val isSalary = picked?.kind == "salary"
    // A salary expense also needs a chosen coach. The amount must be strictly positive, so zero is
    // rejected.
    val canSubmit = picked != null && amountValue != null && amountValue > 0 &&
        (!isSalary || coachId != null)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader(title = "Новый расход", subtitle = "попадёт в отчёт за период", onBack = onBack)
            PoolField(
                value = amount,
                onValueChange = { input -> amount = input.filter { it.isDigit() || it == ',' || it == '.' } },
                label = "Сумма, ₽",
                placeholder = "0",
                modifier = Modifier.fillMaxWidth(),
                keyboardType = KeyboardType.Number,
            )
            Spacer(Modifier.height(14.dp))
            DateField(value = spentOn, onValueChange = { spentOn = it }, label = "Дата расхода")
            Spacer(Modifier.height(14.dp))
            PoolField(
                value = comment,
                onValueChange = { comment = it },
                label = "Комментарий",
                placeholder = "за что заплатили",
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                minLines = 2,
            )
            Spacer(Modifier.height(14.dp))
            Text("Статья", color = ink.copy(alpha = 0.7f), fontSize = 12.sp, lineHeight = 16.sp)
        }
        categories.forEach { item ->
            val selected = picked?.id == item.id
            // Switching category clears the coach. A coach id is therefore only ever sent with a
            // salary category.
            PoolRadio(
                selected = selected,
                onClick = {
                    category = item
                    coachId = null
                },
                title = item.name,
                subtitle = expenseKindText(item.kind),
            )
        }
        // Выплата тренеру обязана точно указывать получателя — кому заплатили.
        if (isSalary) {
            Column(Modifier.padding(start = poolScreenPadding, top = 14.dp, end = poolScreenPadding)) {
                Text("Кому выплата", color = ink.copy(alpha = 0.7f), fontSize = 12.sp, lineHeight = 16.sp)
            }
            // With no coaches, `coachId` stays null and a salary expense cannot be submitted.
            if (coaches.isEmpty()) {
                Text(
                    text = "Список тренеров не загрузился — выплату без получателя вносить нельзя.",
                    color = magenta700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(vertical = 8.dp, horizontal = poolScreenPadding),
                )
            }
            coaches.forEach { coach ->
                val selected = coachId == coach.coachId
                val rate = coach.ratePerSession
                val rateLabel = when {
                    rate == null -> "ставка не задана"
                    else -> "ставка ${money(rate)} за тренировку"
                }
                PoolRadio(
                    selected = selected,
                    onClick = { coachId = coach.coachId },
                    title = coach.name,
                    subtitle = rateLabel,
                )
            }
        }
        Column(Modifier.padding(horizontal = poolScreenPadding, vertical = 14.dp)) {
            // The button label drops the fraction, so 12.9 shows as `money(12)`. The full value is
            // still passed to `addExpense`.
            val sum = amountValue?.let { " · ${money(it.toLong())}" } ?: ""
            PoolButton(
                text = "Внести$sum",
                onClick = {
                    if (picked != null && amountValue != null) {
                        // The expense is recorded before leaving the screen.
                        viewModel.addExpense(picked, amountValue, spentOn, coachId, comment)
                        onBack()
                    }
                },
                enabled = canSubmit,
                fullWidth = true,
            )
        }
        Spacer(Modifier.height(28.dp))
    }
}
