package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.cyan100
import ru.pelvovan.app.core.design.cyan200
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta100
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral100
import ru.pelvovan.app.core.design.neutral200
import ru.pelvovan.app.core.design.neutral600

// Draws a single cell of the admin week grid: its background, optional border,
// click handling, coach names, move or cancel captions, and a count of extra spots.
@Composable
private fun WeekCellBox(
    row: TimeRow,
    here: List<WeekSpot>,
    hit: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Only the first spot sets the colour, name and caption. Any further spots show up only in the
    // "+N" count.
    val spot = here.firstOrNull()
    val pb = spot?.item
    val away = spot?.away
    val noCoach = pb != null && pb.coachLastName.isNullOrBlank()
    // Order matters: a moved-away slot wins over cancelled, cancelled over a missing coach, and a
    // missing coach over moved.
    val bg = when {
        spot == null -> neutral200
        away != null -> neutral100
        pb?.canceled == true -> magenta100
        noCoach -> magenta100
        pb?.moved == true -> cyan200
        else -> cyan100
    }
    // Empty cells get no click handler, so onClick only fires for a cell that has a spot.
    Box(
        modifier
            .height(44.dp)
            .background(bg)
            .then(if (hit) Modifier.border(2.dp, cyan700) else Modifier)
            .then(if (spot != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (spot != null) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val l = pb?.coachLastName
                // Only entries with an item count here, so one booking plus away entries still
                // uses the single-name layout.
                val live = here.mapNotNull { it.item }
                val many = live.size > 1
                // несколько броней в этом часу — показываем метки первых двух тренеров
                val who = if (many) {
                    live
                        .take(2)
                        .joinToString("/\n") { it.coachMark ?: it.coachLastName?.take(1) ?: "?" }
                } else if (pb != null) {
                    if (noCoach) "?" else (l ?: "")
                } else {
                    away?.coachLastName?.takeIf { it.isNotBlank() } ?: away?.groupName ?: ""
                }
                Text(
                    who,
                    color = when {
                        away != null -> neutral600
                        pb?.canceled == true -> magenta700
                        noCoach -> magenta700
                        else -> ink
                    },
                    fontSize = if (many) 11.sp else 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    textDecoration = if (pb?.canceled == true || away != null) TextDecoration.LineThrough else null,
                    textAlign = TextAlign.Center,
                    lineHeight = if (many) 13.sp else 16.sp,
                    maxLines = if (many) 2 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Вторая строка: куда перенесено (у исходной) или статус брони, либо время начала
                val sub = when {
                    // The label is cut at the first " в ", so "Пн в 10:00" shows as "→ Пн". With
                    // no separator the whole label stays.
                    away != null -> "→ " + (away.movedToLabel
                        ?.substringBefore(" в ") ?: "перенос")
                    pb?.canceled == true -> "отменена"
                    pb?.moved == true -> "перенос"
                    pb?.substituted == true -> "подмена"
                    // The start time is shown only when the spot does not begin at the row's
                    // start.
                    spot.startTime != row.from -> spot.startTime
                    else -> null
                }
                if (sub != null) {
                    Text(
                        sub,
                        color = when {
                            pb?.canceled == true -> magenta700
                            // Away entries and start-time captions land here and are drawn grey.
                            // Moved or substituted bookings are drawn cyan.
                            pb?.moved != true && pb?.substituted != true -> neutral600
                            else -> cyan700
                        },
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Unlike `many`, this count includes away entries without an item.
                if (here.size > 1) {
                    Text("+${here.size - 1}", color = cyan700,
                        fontSize = 10.sp, lineHeight = 12.sp)
                }
            }
        }
    }
}
