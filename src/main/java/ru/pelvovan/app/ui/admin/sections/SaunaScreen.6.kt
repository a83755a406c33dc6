package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.cyan100
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral200
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.today

/**
 * The blank first entry puts Monday at index 1 and Sunday at index 7, so a weekday number indexes
 * directly. The header below drops that slot.
 */
private val WEEK_SHORT = listOf("", "пн", "вт", "ср", "чт", "пт", "сб", "вс")

@Composable
private fun CalendarBlock(s: SaunaState, model: SaunaViewModel) {
    // With no calendar loaded, the grid is still drawn, just without booking counts.
    val items = s.calendar?.items ?: emptyList()
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PoolButton(label = "‹", onClick = { model.shift(-1) }, variant = PoolButtonVariant.Secondary, compact = true)
            // The month is a "YYYY-MM" string; appending "-01" gives its first day for the title.
            Text(monthTitle("${s.month}-01").replaceFirstChar { it.uppercase() },
                color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            PoolButton(label = "›", onClick = { model.shift(1) }, variant = PoolButtonVariant.Secondary, compact = true)
            Spacer(Modifier.width(6.dp))
            PoolButton(label = "Сегодня", onClick = { model.selectDay(today()) }, variant = PoolButtonVariant.Ghost, compact = true)
        }
        Spacer(Modifier.height(8.dp))
        Row {
            WEEK_SHORT.drop(1).forEach {
                Text(it, color = neutral600, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            }
        }
        // Each chunk of 7 becomes one row under the Monday-first header, so the grid must start on
        // a Monday. A short last chunk would stretch its cells.
        monthGrid(s.month).chunked(7).forEach { week ->
            Row {
                week.forEach { day ->
                    val bookings = items.count { it.day == day }
                    // Days with bookings still awaiting confirmation get a different colour
                    val hasWaitConfirm = items.any { it.day == day && (it.status == "new" || it.status == "prepay") }
                    // Days are "YYYY-MM-DD" strings, so the first 7 characters give the month.
                    // Days from neighbouring months are faded.
                    val sameMonth = day.take(7) == s.month
                    val selected = day == s.day
                    Column(
                        Modifier.weight(1f).height(52.dp).padding(1.dp)
                            .background(if (selected) cyan100 else neutral200.copy(alpha = if (sameMonth) 0.45f else 0.15f), RoundedCornerShape(4.dp))
                            .then(if (selected) Modifier.border(2.dp, cyan700, RoundedCornerShape(4.dp)) else Modifier)
                            .clickable { model.selectDay(day) }
                            .padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The day number comes from the last two characters, with the leading zero
                        // dropped: "05" becomes "5".
                        Text(day.takeLast(2).trimStart('0'),
                            color = if (day == today()) cyan700 else if (sameMonth) ink else neutral600,
                            fontSize = 13.sp, fontWeight = if (day == today()) FontWeight.Bold else FontWeight.Normal)
                        // The count label appears only when the day has bookings.
                        if (bookings > 0) Text(plural(bookings, "бронь", "брони", "броней"),
                            color = if (hasWaitConfirm) magenta700 else cyan700, fontSize = 9.5.sp, lineHeight = 11.sp, maxLines = 1, overflow = TextOverflow.Clip)
                    }
                }
            }
        }
    }
}
