package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.dayNumber
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.weekdayOf
import ru.pelvovan.app.core.design.weekdayShort

// One row of the weekly change list: the day and time column, then the group,
// text and optional reason column.
@Composable
private fun ChangeRow(change: WeekChange, showDay: Boolean, onOpen: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().poolBlock(onClick = onOpen),
        verticalAlignment = Alignment.Top,
    ) {
        // Day + time.
        Column(Modifier.width(64.dp)) {
            // When showDay is false the column holds only the time, which keeps its 64dp width.
            if (showDay) {
                Text(
                    "${weekdayShort(weekdayOf(change.date))} ${dayNumber(change.date)}",
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = ink,
                    lineHeight = 17.sp,
                )
            }
            // Without the day label the time takes over its heading style (13sp, semibold, ink).
            // With the label it drops to a lighter secondary line below it.
            Text(
                change.time,
                fontSize = if (showDay) 12.5.sp else 13.sp,
                fontWeight = if (showDay) FontWeight.Normal else FontWeight.SemiBold,
                color = if (showDay) neutral600 else ink,
                lineHeight = 17.sp,
            )
        }
        // Weight 1f gives this column all the width left after the fixed 64dp day column.
        Column(Modifier.weight(1f)) {
            Text(
                change.group,
                style = MaterialTheme.typography.titleSmall,
                color = ink,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Text(
                change.text,
                fontSize = 13.5.sp,
                color = when (change.tone) {
                    // Only Crit and Wait get their own colour; every other tone falls back to
                    // neutral700.
                    RowStatus.Crit -> magenta700
                    RowStatus.Wait -> cyan700
                    else -> neutral700
                },
                fontStyle = FontStyle.Italic,
                lineHeight = 18.sp,
            )
            // Null, empty and whitespace-only reasons all produce no line, and a shown reason is
            // trimmed first.
            change.reason?.trim()?.takeIf { it.isNotEmpty() }?.let { reason ->
                Text(
                    "Причина: $reason",
                    fontSize = 13.sp, color = neutral700, lineHeight = 17.sp,
                )
            }
        }
    }
}
