package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import ru.pelvovan.app.core.design.cyan400
import ru.pelvovan.app.core.design.neutral400
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.FinanceMonth

// Monthly income and expense bars, with the month labels under them and a legend.
@Composable
private fun MonthlyChart(monthly: List<FinanceMonth>) {
    // Amounts that don't parse as numbers count as zero, so one bad value can't hide the chart.
    val income = monthly.map { it.income.toDoubleOrNull() ?: 0.0 }
    val expense = monthly.map { it.expense.toDoubleOrNull() ?: 0.0 }
    // One peak across both series gives income and expense bars the same scale; income 200 and
    // expense 50 give heights 1.0 and 0.25.
    val peak = (income + expense).maxOrNull() ?: 0.0

    // Also covers an empty list or all-zero data, and keeps the divisions below from dividing by
    // zero.
    if (peak <= 0.0) {
        Text("За год движения денег не было.", fontSize = 14.sp, lineHeight = 19.sp, color = neutral700)
        return
    }

    Row(
        modifier = Modifier.fillMaxWidth().height(72.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        monthly.indices.forEach { i ->
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Bar(income[i] / peak, cyan400, Modifier.weight(1f))
                Bar(expense[i] / peak, neutral400, Modifier.weight(1f))
            }
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Same weight and spacing as the bar groups above, so each label sits under its pair of
        // bars. A value ending in "03" shows as "3".
        monthly.forEach { m ->
            Text(
                m.month.takeLast(2).trimStart('0'),
                modifier = Modifier.weight(1f),
                fontSize = 9.5.sp, lineHeight = 12.sp, color = neutral700, textAlign = TextAlign.Center,
            )
        }
    }

    FlowRow(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("■ доходы", fontSize = 11.sp, lineHeight = 14.sp, color = neutral700, fontWeight = FontWeight.Bold)
        Text("■ расходы", fontSize = 11.sp, lineHeight = 14.sp, color = neutral700, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun Bar(fraction: Double, color: androidx.compose.ui.graphics.Color, modifier: Modifier = Modifier) {
    // The fraction is capped at 1.0 so a bar never gets taller than the 72dp row.
    Box(
        modifier = modifier
            .fillMaxHeight(min(fraction, 1.0).toFloat())
            .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp))
            .background(color),
    )
}
