package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.PoolWeekItem

// SpotItem draws a spot of the pool week screen: its group name, its status tags,
// the coach line, the lesson and timing lines, and the notes about a move or a
// cancellation.
@Composable
private fun SpotItem(item: PoolWeekItem) {
    Text(
        item.groupName,
        style = MaterialTheme.typography.titleSmall,
        color = ink,
    )
    // The flags are independent, so several tags can appear together, always in this order.
    val tags = buildList {
        if (item.canceled) add("отменена" to RowStatus.Crit)
        if (item.moved) add("перенесена" to RowStatus.Wait)
        if (item.substituted) add("подмена" to RowStatus.Wait)
        if (item.status == "done") add("проведена" to RowStatus.Info)
    }
    // No tags means no row, so no empty padded gap.
    if (tags.isNotEmpty()) {
        FlowRow(
            modifier = Modifier.padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            tags.forEach { (text, status) -> Tag(text, status) }
        }
    }
    // A null or blank coach shows a placeholder in magenta. "вместо" is added only for a non-blank
    // substitutedFrom.
    Text(
        listOfNotNull(
            item.coachName?.takeIf { it.isNotBlank() } ?: "тренер не назначен",
            item.substitutedFrom?.takeIf { it.isNotBlank() }?.let { "вместо $it" },
        ).joinToString(" · "),
        color = if (item.coachName.isNullOrBlank()) magenta700 else neutral700,
        fontSize = 13.5.sp,
        lineHeight = 18.sp,
    )
    // The lesson start is shown only when it differs from the water time. For example, lessonStart
    // 18:15, start 18:00, end 19:00 and 12 of 15 booked gives "тренировка с 18:15 · вода
    // 18:00–19:00 · записано 12/15". With no end time there is no dash.
    Text(
        listOfNotNull(
            item.lessonStart?.takeIf { it != item.startTime }?.let { "тренировка с $it" },
            "вода ${item.startTime}${item.endTime?.let { "–$it" }.orEmpty()}",
            "дорожка не указана".takeIf { item.lane == null },
            "записано ${item.booked}/${item.capacity}",
        ).joinToString(" · "),
        color = neutral700,
        fontSize = 13.sp,
        lineHeight = 17.sp,
    )
    // Reasons are trimmed, and a blank one is left out.
    if (item.moved) {
        Text(
            "Перенесена с ${item.movedFromLabel ?: "другого времени"}." +
                item.moveReason?.trim()?.takeIf { it.isNotEmpty() }?.let { " Причина: $it" }.orEmpty(),
            modifier = Modifier.padding(top = 4.dp),
            color = cyan700,
            fontSize = 13.sp,
            fontStyle = FontStyle.Italic,
            lineHeight = 17.sp,
        )
    }
    if (item.canceled) {
        Text(
            "Отменена." +
                item.cancelReason?.trim()?.takeIf { it.isNotEmpty() }?.let { " Причина: $it" }.orEmpty(),
            modifier = Modifier.padding(top = 4.dp),
            color = magenta700,
            fontSize = 13.sp,
            fontStyle = FontStyle.Italic,
            lineHeight = 17.sp,
        )
    }
}
