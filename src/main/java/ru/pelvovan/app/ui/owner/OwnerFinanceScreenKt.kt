package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.OwnerFinance

/** Expense section: title, add button, and a hint when there are no expense categories. */
@Composable
private fun LazyItemScope.ExpenseSection(data: OwnerFinance, addingExpense: MutableState<Boolean>) {
    Column(
        modifier = Modifier.padding(horizontal = poolScreenPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionKicker("Расходы за период")
        // Disabled while data.categories is empty, so addingExpense is never set to true without a
        // category to pick. The caller owns addingExpense and reacts to it.
        PoolButton(
            text = "Внести расход",
            onClick = { addingExpense.value = true },
            variant = PoolButtonVariant.Secondary,
            enabled = data.categories.isNotEmpty(),
        )
        // Same condition as the button's enabled flag, so the hint appears exactly when the button
        // is disabled and explains why.
        if (data.categories.isEmpty()) {
            Text(
                text = "Статей расхода нет — их заводят в кабинете на сайте.",
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}
