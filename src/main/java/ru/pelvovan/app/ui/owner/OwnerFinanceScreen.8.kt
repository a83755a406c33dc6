package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolCornerTiny
import ru.pelvovan.app.data.remote.LtvSummary

// Bar height is the fraction of 72dp; a non-zero fraction is drawn at least 1dp tall.
@Composable
private fun Bar(fraction: Double, color: Color, modifier: Modifier = Modifier) {
    // Out-of-range fractions are clamped, so 1.4 draws the full 72dp.
    var height = (fraction.coerceIn(0.0, 1.0) * 72.0).dp
    // Without this floor, a tiny share such as 0.005 gives 0.36dp and would be invisible; it is
    // raised to 1dp.
    if (fraction > 0.0 && height < 1.dp) height = 1.dp
    Box(modifier.height(height).clip(RoundedCornerShape(poolCornerTiny)).background(color))
}

@Composable
private fun ChartLegend(color: Color, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).clip(RoundedCornerShape(poolCornerTiny)).background(color))
        Text(text, color = neutral700, fontSize = 12.sp, lineHeight = 16.sp)
    }
}

/** Подпись к LTV: значение считается за всё время, а не за выбранный период. */
private fun ltvNote(summary: LtvSummary?): String {
    val ltv = summary?.avgLtv?.toDoubleOrNull()
    // An unparseable, zero or negative average falls back to the bare note without the client
    // count.
    if (summary == null || ltv == null || ltv <= 0.0) return "За всё время, а не за выбранный период."
    // Months round to nearest, so "3.6" gives 4; zero or a missing value drops the lifetime
    // phrase.
    val months = summary.avgLifetimeMonths?.toDoubleOrNull()?.roundToInt()
    // toLong drops kopecks or fractions, so 1234.9 shows as 1234.
    val avg = money(ltv.toLong())
    val life = if (months != null && months > 0) " за ${plural(months, "месяц", "месяца", "месяцев")}" else ""
    return "За всё время. Средний клиент — $avg$life, платящих: ${summary.clients}."
}

/**
 * A null or unknown kind counts as a variable expense.
 */
fun expenseKindText(kind: String?): String = when (kind) {
    "fixed" -> "постоянный расход"
    "salary" -> "зарплата"
    else -> "переменный расход"
}

/**
 * Null unless both bounds are non-blank.
 */
private fun periodText(from: String?, to: String?): String? =
    if (from.isNullOrBlank() || to.isNullOrBlank()) null else "${formatDate(from)} — ${formatDate(to)}"
