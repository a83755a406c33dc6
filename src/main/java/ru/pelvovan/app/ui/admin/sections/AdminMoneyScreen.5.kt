package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.MoneyRow

// Totals block of the money screen: the sum paid for a month and the amount still
// waiting, with a note below.
@Composable
private fun MoneyTotals(rows: List<MoneyRow>, month: String) {
    // A row with no payment entry for the month adds 0.0.
    val got = rows.sumOf { it.paid[month]?.amount ?: 0.0 }
    // Пока оплаты нет, ожидается текущая цена; после оплаты — сумма выставленного
    // счёта (billed), а без счёта — снова текущая цена.
    val waiting = rows.sumOf { row ->
        val paid = row.paid[month]?.amount ?: 0.0
        val billed = row.billed[month] ?: row.price
        // Example: price 3000, billed 2500. Unpaid, 3000 is waiting. Paid 2000, 500 is waiting.
        // Paid 2600, nothing is waiting.
        val expected = if (paid > 0) billed else row.price
        // Clamped at zero so an overpaid row never offsets another row's shortfall in the total.
        if (expected > paid) expected - paid else 0.0
    }
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
            Column {
                Text("Получено", fontSize = 12.sp, lineHeight = 15.sp, color = neutral700)
                // toLong() drops the fraction rather than rounding, so 1499.9 shows as 1499.
                Text(money(got.toLong()), style = MaterialTheme.typography.titleMedium, color = ink)
            }
            Column {
                Text("Ожидается", fontSize = 12.sp, lineHeight = 15.sp, color = neutral700)
                Text(money(waiting.toLong()),
                    style = MaterialTheme.typography.titleMedium,
                    color = if (waiting > 0) magenta700 else ink)
            }
        }
        // Counts every row in the list, whether it has paid or not.
        Text("${plural(rows.size, "ребёнок", "ребёнка", "детей")} в списке. " +
            "Ожидаемое считает цену за второго ребёнка и учтённый перерасчёт.",
            fontSize = 13.sp, lineHeight = 17.sp,
            color = neutral700, modifier = Modifier.padding(top = 8.dp))
    }
}
