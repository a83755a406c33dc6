package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.cyan100
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.fiordRail
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta100
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral200
import ru.pelvovan.app.core.design.neutral400
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.data.remote.PoolScheduleItem

// слоты
private data class SlotKey(val lane: Int, val from: String, val to: String)

private data class TimeRow(val from: String, val to: String, val index: Int)

private val Monospace = FontFamily.Monospace

// ============================================================
// ячейка
// ============================================================
@Composable
private fun CellBox(
    row: TimeRow,
    lane: Int,
    here: List<PoolScheduleItem>,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Only the first item sets the colour: grey when empty, magenta when it has no coach last
    // name, cyan otherwise.
    val fill: Color = when {
        here.isEmpty() -> neutral200
        here.first().coachLastName.isNullOrBlank() -> magenta100
        else -> cyan100
    }
    Box(
        modifier = modifier
            .height(44.dp)
            .background(fill)
            .clickable(onClick = onClick)
            .padding(horizontal = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        // An empty cell has no text but stays clickable.
        if (here.isNotEmpty()) {
            val first = here.first()
            val noCoach = first.coachLastName.isNullOrBlank()
            // Line height is tighter for the two-line form so both lines fit in the 44dp cell.
            val coachSize = if (here.size > 1) 13 else 16
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = if (here.size > 1) {
                        // Shows at most two entries, split by "/" and a line break. Each falls
                        // back from coachMark to the last name's first letter, then "?". For marks
                        // "И" and null with last name "Петров" this gives "И/\nП".
                        here.take(2).joinToString("/\n") { it.coachMark ?: it.coachLastName?.take(1) ?: "?" }
                    } else if (noCoach) "?"
                    else first.coachLastName ?: "",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = if (here.size > 1) 11.sp else 12.5.sp,
                    lineHeight = coachSize.sp,
                    textAlign = TextAlign.Center,
                    color = if (noCoach) magenta700 else ink,
                    maxLines = if (here.size > 1) 2 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The start time is shown only when the first item starts later than the row, e.g.
                // 08:15 in an 08:00 row.
                if (first.startTime != row.from) {
                    Text(
                        text = first.startTime,
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                        color = neutral600,
                    )
                }
                // Counts the items beyond the two shown: five items give "+3".
                if (here.size > 2) {
                    Text(
                        text = "+${here.size - 2}",
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                        color = cyan700,
                    )
                }
            }
        }
    }
}

/**
 * Builds "from-lane", e.g. "08:00-3". It leaves out row.to, so two rows with the same start time
 * give the same key.
 */
private fun Pair<TimeRow, Int>.toKey(): String = "${first.from}-${second}"

// ============================================================
// сетка
// ============================================================
@Composable
private fun ScheduleGrid(
    lanes: List<Int>,
    uniqueRows: List<TimeRow>,
    byKey: Map<String, MutableList<PoolScheduleItem>>,
    timeLabels: Map<String, String>,
    onCellClick: (PoolScheduleItem) -> Unit,
    onTimeClick: (SlotKey) -> Unit,
) {
    val cellWidth = 64.dp
    val timeWidth = 96.dp
    // One scroll state drives both the header row and the grid rows, so lane headers stay above
    // their columns while the user scrolls sideways.
    val scroll = rememberScrollState()

    Column(Modifier.fillMaxSize()) {
        // Шапка (тянется)
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(scroll)
                .padding(start = timeWidth),
        ) {
            lanes.forEach { ln ->
                Box(
                    modifier = Modifier
                        .width(cellWidth)
                        .height(40.dp)
                        .border(1.dp, neutral400),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "Д$ln",
                        fontFamily = Monospace,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 16.sp,
                        letterSpacing = 0.sp,
                        color = fiordRail,
                    )
                }
            }
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .horizontalScroll(scroll),
        ) {
            items(uniqueRows) { row: TimeRow ->
                Row(Modifier.fillMaxWidth()) {
                    // Метка времени слева
                    Box(
                        modifier = Modifier
                            .width(timeWidth)
                            .background(neutral200)
                            .border(1.dp, neutral400)
                            .padding(horizontal = 5.dp, vertical = 4.dp)
                            .clickable {
                                // With no lanes the tap does nothing; otherwise the slot opens on
                                // the first lane.
                                val first = lanes.firstOrNull() ?: return@clickable
                                onTimeClick(SlotKey(first, row.from, row.to))
                            },
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        Text(
                            text = listOf(row.from, row.to).joinToString(" – "),
                            fontFamily = Monospace,
                            fontSize = 11.5.sp,
                            lineHeight = 10.5.sp,
                            color = neutral600,
                        )
                    }
                    // The lookup key is "from|to|lane", e.g. "08:00|08:45|3"; byKey must use
                    // exactly this format, and a missing key renders an empty cell.
                    lanes.forEach { lane ->
                        val here = byKey["${row.from}|${row.to}|$lane"].orEmpty()
                        // An empty cell still reports a click: the callback gets a new unfilled
                        // item with this lane and row times, a null coach and empty ids.
                        CellBox(
                            row, lane, here,
                            modifier = Modifier.width(cellWidth),
                            onClick = {
                                onCellClick(
                                    here.firstOrNull() ?: PoolScheduleItem(
                                        date = "",
                                        dayOfWeek = 0,
                                        coachId = null,
                                        coachLastName = null,
                                        coachFirstName = null,
                                        lane = lane,
                                        startTime = row.from,
                                        endTime = row.to,
                                        sourceSlotId = "",
                                        tmplSlotId = "",
                                        disciplineName = "",
                                        disciplineColor = "#6FE6E0",
                                        note = null,
                                        isFilled = false,
                                    )
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}
