package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.PoolScreenPadding

// Spots shown in one grid cell: spots pinned to this lane win; otherwise spots without a lane
// are handed out, by rank, to the lanes that no pinned spot occupies in this row.
private fun spotsAt(
    spots: List<WeekSpot>,
    rows: List<TimeRow>,
    rowIndex: Int,
    lane: Int,
    lanes: List<Int>,
): List<WeekSpot> {
    val inRow = spots.filter { rowIndex in rowsOfSpot(rows, it) }
    val fixed = inRow.filter { it.lane != null }
    // A span below 1 still covers its own lane. Several pinned spots can overlap one lane, and all
    // of them are returned.
    val here = fixed.filter { lane in it.lane!! until it.lane + it.span.coerceAtLeast(1) }
    if (here.isNotEmpty()) {
        return here.sortedBy { it.rank }
    }
    val busy = fixed.flatMap { it.lane!! until it.lane + it.span.coerceAtLeast(1) }.toSet()
    // Free lanes keep the order of `lanes`. With lanes 1..4 and a spot pinned at lane 2 with span
    // 2, the free lanes are [1, 4].
    val free = lanes.filter { it !in busy }
    val floating = inRow.filter { it.lane == null }.sortedBy { it.rank }
    val index = free.indexOf(lane)
    // The n-th free lane gets the n-th floating spot by rank. Floating spots beyond the number of
    // free lanes appear in no cell, and a lane not in `lanes` gets none.
    return if (index >= 0 && index < floating.size) listOf(floating[index]) else emptyList()
}

// Rows covered by a spot; without an end time a spot lasts 45 minutes.
private fun rowsOfSpot(rows: List<TimeRow>, spot: WeekSpot): IntRange {
    val first = rowOfTime(rows, spot.startTime)
    // A spot without a kind always occupies one row, whatever its end time.
    if (spot.kind == null) {
        return first..first
    }
    val t = spot.endTime
    val end = if (t != null) {
        // Missing or unparsable parts count as 0. Only the first two minute digits are read, so
        // "10:30:00" gives 630.
        val p = t.split(':')
        (p.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (p.getOrNull(1)?.take(2)?.toIntOrNull() ?: 0)
    } else {
        rows[first].minutes + 45
    }
    var last = first
    // With rows at 9:00, 9:30 and 10:00 and a 9:00 start with no end, end is 585, so the range is
    // rows 0..1. An end at or before the start yields only the first row.
    rows.forEachIndexed { i, row ->
        if (i > first && row.minutes < end) {
            last = i
        }
    }
    return first..last
}

// Index of the last row starting at or before the given "HH:mm" time.
private fun rowOfTime(rows: List<TimeRow>, time: String): Int {
    val parts = time.split(':')
    val minutes = (parts.getOrNull(0)?.toIntOrNull() ?: 0) * 60 +
        (parts.getOrNull(1)?.take(2)?.toIntOrNull() ?: 0)
    var index = 0
    // The last match wins, so the rows must be in ascending order. A time before every row, or one
    // that cannot be parsed, maps to row 0.
    rows.forEachIndexed { i, row ->
        if (minutes >= row.minutes) {
            index = i
        }
    }
    return index
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WeekLegend() {
    Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 10.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            listOf(
                SpotStyle(PoolBlueTint, PoolBlue, Color.White, 1.dp, PoolBlue) to ScheduleKind.LANE,
                SpotStyle(Color.Transparent, PoolBlue, PoolBlue, 1.5.dp, PoolBlue) to ScheduleKind.FREE_SWIM,
                SpotStyle(NeutralPaper, PoolTeal, PoolTeal, 1.5.dp, PoolTeal) to ScheduleKind.ONLINE_AIR,
            ).forEach { (sample, sub) ->
                BasicText(
                    "плавание · ${subKindLabel(sub)}",
                    style = MonoSpot,
                    modifier = Modifier
                        .drawBehind {
                            // Drawn before the padding is applied, so the sample colours also fill
                            // the padded area.
                            drawRect(sample.fill)
                            // The stroke is centred on its path, so it is inset by half its width
                            // to stay inside the bounds.
                            val w = 1.5.dp.toPx(); val s = w / 2
                            drawRect(sample.border, Offset(s, s), size.copy(width = size.width - w, height = size.height - w), style = Stroke(w))
                            // Drawn last, the strip covers the border's left edge.
                            drawRect(sample.left, Offset.Zero, size.copy(width = 4.dp.toPx()))
                        }
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                )
            }
            BasicText(spotMarkerMono, style = MonoSpot.copy(fontSize = 10.sp, color = NeutralInk),
                modifier = Modifier.background(NeutralPaper)
                    .border(1.5.dp, NeutralInk, RoundedCornerShape(topStart = 0.dp, topEnd = 3.dp, bottomEnd = 3.dp, bottomStart = 0.dp))
                    .padding(start = 4.dp, top = 3.dp, end = 7.dp, bottom = 3.dp))
            BasicText("зал", style = MonoSpot.copy(fontSize = 9.sp, color = NeutralMuted, letterSpacing = 0.sp))
            BasicText("офис", style = MonoSpot.copy(fontSize = 9.sp, color = NeutralMuted, letterSpacing = 0.sp))
            BasicText("онлайн", style = MonoSpot.copy(fontSize = 9.sp, color = NeutralMuted, letterSpacing = 0.sp))
        }
        Text("Нажмите на клетку — там группа, кто ведёт, причина отмены или переноса.",
            modifier = Modifier.padding(top = 8.dp), color = Neutral600, fontSize = 13.sp, lineHeight = 17.sp)
    }
}
