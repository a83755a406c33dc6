package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.ExpenseItem

// Draws one expense entry: its category, amount, and a line of date, coach, group and comment details.
@Composable
private fun ExpenseRow(item: ExpenseItem) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .poolBlock(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            // A blank category shows a placeholder label. The weight lets this text take the
            // remaining width, so the amount stays at the right edge.
            Text(
                text = item.category.ifBlank { "Без статьи" },
                fontSize = 15.5.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.SemiBold,
                color = ink,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                money(item.amount),
                fontSize = 14.sp,
                lineHeight = 19.sp,
                fontWeight = FontWeight.SemiBold,
                color = ink
            )
        }
        // Null fields and blank strings are dropped before joining, so no stray separators appear.
        // A date and a group alone give "date · group".
        val meta = listOfNotNull(
            item.spentOn?.let { formatDate(it) },
            item.coachName?.takeIf { it.isNotBlank() },
            item.groupName?.takeIf { it.isNotBlank() },
            item.comment?.takeIf { it.isNotBlank() }
        ).joinToString(" · ")
        // When every optional field is missing, meta is empty, and the detail line is skipped so
        // the row ends after the amount.
        if (meta.isNotBlank()) {
            Text(meta, fontSize = 13.sp, lineHeight = 18.sp, color = neutral700)
        }
    }
}
