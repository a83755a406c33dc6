package ru.pelvovan.app.ui.admin.sections

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.WEEKDAYS
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.PoolScheduleItem

// Schedule screen helpers: placing items into time rows and lanes, building the list of time rows,
// and the dialog that confirms removing a training slot.

/**
 * Items for the cell at [rowIndex] and [lane]: items whose lanes cover [lane], otherwise the
 * lane-less item matched by order to this lane among the lanes left free in the row.
 */
private fun itemsAt(
    day: List<PoolScheduleItem>,
    rows: List<TimeRow>,
    rowIndex: Int,
    lane: Int,
    lanes: List<Int>,
): List<PoolScheduleItem> {
    val here = day.filter { rowIndex in rowsOf(rows, it) }
    // A span of zero or below still covers its own lane, so a lane item never vanishes from the
    // grid.
    val inLane = here.filter { l ->
        l.lane != null && l.lane <= lane && lane < l.lane + l.span.coerceAtLeast(1)
    }
    if (inLane.isNotEmpty()) return inLane
    val taken = here.filter { it.lane != null }
        .flatMap { l -> (l.lane!! until l.lane + l.span.coerceAtLeast(1)).toList() }
        .toSet()
    val free = lanes.filter { it !in taken }
    val unassigned = here.filter { it.lane == null }
    val idx = free.indexOf(lane)
    // Lane-less items fill the free lanes in list order. When there are more of them than free
    // lanes, the extra items get no cell.
    return if (idx in unassigned.indices) listOf(unassigned[idx]) else emptyList()
}

private fun rowsOf(rows: List<TimeRow>, item: PoolScheduleItem): IntRange {
    val start = rowOf(rows, item)
    // Items with a null kind take only their start row, whatever their end time.
    if (item.kind == null) return start..start
    // With no end time, an item lasts one slot. For example, 07:15 ends at 08:00.
    val end = item.endTime?.let { minutesOf(it) } ?: (minutesOf(item.startTime) + SLOT_MINUTES)
    // A row starting exactly at the end time is left out.
    val last = rows.withIndex().filter { (i, row) -> i > start && row.minutes < end }
        .maxOfOrNull { it.index } ?: start
    return start..last
}

private fun rowOf(rows: List<TimeRow>, item: PoolScheduleItem): Int {
    val start = minutesOf(item.startTime)
    // A start time before the first row falls into row 0.
    return rows.indices.lastOrNull { start >= rows[it].minutes } ?: 0
}

private fun minutesOf(time: String): Int {
    // A part that can't be read counts as 0. The minutes part is read from its first two
    // characters only.
    val h = time.split(':').getOrNull(0)?.toIntOrNull() ?: 0
    val m = time.split(':').getOrNull(1)?.take(2)?.toIntOrNull() ?: 0
    return h * 60 + m
}

private fun two(v: Int): String = if (v < 10) "0$v" else "$v"

/** Шаг сетки расписания, в минутах. */
const val SLOT_MINUTES = 45

// Rows from 06:30 while a slot still ends by 21:30.
fun timeRows(): List<TimeRow> {
    val rows = ArrayList<TimeRow>()
    var minute = 390
    // 390 is 06:30 and 1290 is 21:30. This gives 20 rows, and the last one is 20:45–21:30.
    while (minute + SLOT_MINUTES <= 1290) {
        rows += TimeRow("${two(minute / 60)}:${two(minute % 60)}", "${two((minute + SLOT_MINUTES) / 60)}:${two((minute + SLOT_MINUTES) % 60)}", minute)
        minute += SLOT_MINUTES
    }
    return rows
}

@Composable
private fun RemoveSlotDialog(item: PoolScheduleItem, onCancel: () -> Unit, onRemove: () -> Unit) {
    PoolDialog(
        title = "Убрать тренировку?",
        onDismiss = onCancel,
        actions = {
            PoolButton("Отмена", onCancel, PoolButtonVariant.Secondary)
            PoolButton("Убрать", onRemove, destructive = true)
        },
    ) {
        Text(
            text = "«${item.groupName}», ${WEEKDAYS[item.weekday]} ${item.lessonStart ?: item.startTime} " +
                "перестанет проводиться. Записанные получат уведомление, будущие тренировки " +
                "снимутся из календаря.",
            color = neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}
