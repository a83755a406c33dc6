package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.poolScreenPadding

@Composable
private fun WeekLaneHeader(lanes: List<Int>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding).padding(bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Same width as the 54.dp time column in WeekGridRow, so each lane label sits above its
        // own column.
        Spacer(Modifier.width(54.dp))
        // Equal weights split the remaining width evenly, one share per lane.
        lanes.forEach { lane ->
            Text(
                "дор. $lane",
                color = neutral600,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                letterSpacing = 0.5.sp,
                lineHeight = 14.sp,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun WeekGridRow(
    row: TimeRow,
    rowIndex: Int,
    rows: List<TimeRow>,
    lanes: List<Int>,
    spots: List<WeekSpot>,
    focus: String?,
    onCell: (lane: Int, here: List<WeekSpot>) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keep this width equal to the header spacer, or the lane labels drift off their cells.
        Text(row.from, color = neutral600, fontSize = 12.5.sp, modifier = Modifier.width(54.dp), lineHeight = 16.sp)
        lanes.forEach { lane ->
            val here = spotsAt(spots, rows, rowIndex, lane, lanes)
            // A cell is highlighted when it holds the focused session
            val hit = focus != null && here.any { it.item?.sessionId == focus }
            // The click passes back the same spots list that was drawn, so the handler sees
            // exactly what this cell shows.
            WeekCellBox(row, here, hit, Modifier.weight(1f)) { onCell(lane, here) }
        }
    }
}
