package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.PoolWeekMovedAway

// A session that was moved away from this slot: struck-through group name, where it went,
// an optional cancellation note and the coach.
@Composable
private fun SpotAway(away: PoolWeekMovedAway) {
    Text(
        away.groupName,
        style = MaterialTheme.typography.titleSmall,
        color = neutral600,
        textDecoration = TextDecoration.LineThrough,
    )
    // A null label falls back to a generic phrase rather than dropping the sentence.
    val target = away.movedToLabel ?: "другое время"
    // Trimmed, and blank becomes an empty string, so no bare "Причина:" is shown. Example: "
    // ремонт " gives " Причина: ремонт" after the period.
    val movedReason = away.moveReason?.trim()?.takeIf { it.isNotEmpty() }?.let { " Причина: $it" }.orEmpty()
    Text(
        "Здесь была — перенесена на $target.$movedReason",
        modifier = Modifier.padding(top = 2.dp),
        fontSize = 13.sp, lineHeight = 17.sp,
        color = neutral700, fontStyle = FontStyle.Italic,
    )
    // The cancellation note shows only when status is exactly "canceled"; any other value adds
    // nothing.
    if (away.status == "canceled") {
        val cancelReason = away.cancelReason?.trim()?.takeIf { it.isNotEmpty() }?.let { " Причина: $it" }.orEmpty()
        Text(
            "После переноса отменена.$cancelReason",
            fontSize = 13.sp, lineHeight = 17.sp,
            color = magenta700, fontStyle = FontStyle.Italic,
        )
    }
    // A null or blank coach name produces no line at all.
    away.coachName?.takeIf { it.isNotBlank() }?.let {
        Text(it, fontSize = 13.sp, lineHeight = 17.sp, color = neutral700)
    }
}
