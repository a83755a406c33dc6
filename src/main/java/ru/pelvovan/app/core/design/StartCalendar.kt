/*
 * Renders a month-grid date picker over ISO yyyy-MM-dd strings, and formats such strings as short
 * Russian day labels. StartCalendar keeps the shown month as a yyyy-MM string in remembered state
 * and steps it with the MonthStep arrows within the min..max month range. It lays the days out as
 * Monday-first weeks of DayCell boxes. Every range check compares the strings directly, which
 * orders correctly because the fixed-width, zero-padded format sorts like the dates themselves.
 * Picking a day only calls onPick, so the caller owns the selected value and must pass it back for
 * the highlight to move.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber

import org.jetbrains.compose.resources.painterResource

import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_caret_right

/**
 * Index 0 is blank so that a month number from 1 to 12 indexes its abbreviation directly.
 */
private val MONTHS_SHORT = listOf("", "янв", "фев", "мар", "апр", "мая", "июн",
    "июл", "авг", "сент", "окт", "нояб", "дек")

/**
 * Formats the first ten characters as day, month abbreviation and year, dropping the day's leading
 * zero: a day field of 05 in month 03 gives 5, then the index-3 entry, then the year. Input that
 * fails isDate comes back truncated but unformatted, and a month number outside 1 to 12 yields an
 * empty abbreviation.
 */
fun dayShort(date: String): String {
    val d = date.take(10)
    if (!isDate(d)) return d
    return "${d.substring(8, 10).toInt()} ${MONTHS_SHORT.getOrElse(d.substring(5, 7).toInt()) { "" }} ${d.take(4)}"
}
@Composable
fun StartCalendar(
    selected: String,
    min: String,
    max: String,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
    trainingDays: Set<String> = emptySet(),
    enabled: Boolean = true
) {
    val minM = min.take(7)
    val maxM = max.take(7)
    // Without valid bounds nothing is drawn; minM and maxM above are plain prefixes and only
    // meaningful past this check.
    if (!isDate(min) || !isDate(max)) return
    // The keys restart the shown month whenever the selected month or the lower bound changes. An
    // invalid or out-of-range selection opens on the minimum's month instead.
    var month by remember(selected.take(7), minM) {
        mutableStateOf(
            if (isDate(selected) && selected.take(7) >= minM && selected.take(7) <= maxM)
                selected.take(7) else minM
        )
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else .45f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The arrows stop at the bound months, so stepping never moves month outside
            // minM..maxM.
            MonthStep(false, month > minM) { month = shiftMonth(month, -1) }
            Text(
                monthTitle(month + "-01").replaceFirstChar { it.uppercase() },
                modifier = Modifier.weight(1f),
                color = ink,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            MonthStep(true, month < maxM) { month = shiftMonth(month, 1) }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 2.dp),
            verticalAlignment = Alignment.Top
        ) {
            for (dow in 1..7) {
                Text(
                    weekdayShort(dow),
                    modifier = Modifier.weight(1f),
                    color = neutral700,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 15.sp
                )
            }
        }
        // ISO numbering puts Monday at 1, so offset runs from 0 for Monday to 6 for Sunday and the
        // grid is Monday-first.
        val offset = LocalDate.parse("$month-01").dayOfWeek.isoDayNumber - 1
        // The day count comes from the last two characters of monthEnd's result.
        val maxDay = monthEnd(month).takeLast(2).toInt()
        // Leading nulls shift the first day to its weekday column
        val cells = List<String?>(offset) { null } +
            (1..maxDay).map { "$month-${it.toString().padStart(2, '0')}" }
        // Example: a 31-day month starting on Wednesday has offset 2 and 33 cells, which gives
        // four full weeks and a final chunk of 5.
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                // Days outside min..max, or any day while disabled, render grey and ignore clicks.
                // Selection matches by exact string, so selected must use the same yyyy-MM-dd
                // form.
                week.forEach { date ->
                    if (date == null) Spacer(Modifier.weight(1f))
                    else DayCell(
                        date = date,
                        selected = date == selected,
                        open = enabled && date >= min && date <= max,
                        training = date in trainingDays,
                        onClick = { onPick(date) }
                    )
                }
                // Pads a short final week with weighted spacers so its cells keep the width of
                // full rows; in the example above two are added.
                repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * One caret drawing serves both directions: it is rotated 180 degrees for previous, with a
 * matching content description and a grey tint when the step is not allowed.
 */
@Composable
private fun MonthStep(next: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(poolCornerSmall))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painterResource(Res.drawable.ic_caret_right),
            if (next) "Следующий месяц" else "Предыдущий месяц",
            modifier = Modifier
                .size(18.dp)
                .then(if (next) Modifier else Modifier.rotate(180f)),
            tint = if (enabled) cyan700 else neutral400
        )
    }
}

@Composable
private fun RowScope.DayCell(
    date: String,
    selected: Boolean,
    open: Boolean,
    training: Boolean,
    onClick: () -> Unit
) {
    // Selection fills the cell background, and the click handler is active only when the day is
    // open.
    Box(
        Modifier
            .weight(1f)
            .height(44.dp)
            .padding(2.dp)
            .clip(RoundedCornerShape(poolCornerSmall))
            .background(if (selected) cyan else Color.Transparent)
            .clickable(enabled = open, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                date.takeLast(2).toInt().toString(),
                color = if (selected) paper else if (open) ink else neutral400,
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = 18.sp
            )
            // The dot always takes its 4 dp, so rows with and without training marks keep an equal
            // height.
            Box(
                Modifier
                    .padding(top = 2.dp)
                    .size(4.dp)
                    .clip(CircleShape)
                    .background(
                        when {
                            // Colour priority is selected, then open, then grey, which keeps the
                            // dot visible against the cyan selected background.
                            !training -> Color.Transparent
                            selected -> paper
                            open -> cyan
                            else -> neutral400
                        }
                    )
            )
        }
    }
}
