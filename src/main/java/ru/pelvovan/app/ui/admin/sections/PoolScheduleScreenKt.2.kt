package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.PoolScheduleItem

/** Строка сетки расписания: время слева, затем по ячейке на каждую дорожку */
@Composable
private fun GridRow(
    row: TimeRow,
    rowIndex: Int,
    rows: List<TimeRow>,
    lanes: List<Int>,
    day: List<PoolScheduleItem>,
    onCell: (Int, List<PoolScheduleItem>) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = poolScreenPadding, vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed width keeps lane columns aligned from row to row.
        Text(
            text = row.from,
            fontSize = 12.5.sp,
            lineHeight = 16.sp,
            color = neutral600,
            modifier = Modifier.width(54.dp),
        )
        lanes.forEach { lane ->
            val ofType = itemsAt(day, rows, rowIndex, lane, lanes)
            // Keys are compared with equals, so an equal list from itemsAt keeps the same lambda
            // and CellBox is not handed a new click handler on every recomposition.
            val onClick = remember(onCell, lane, ofType) { { onCell(lane, ofType) } }
            // Equal weights split the width left after the time column evenly among all lanes.
            CellBox(row, lane, ofType, modifier = Modifier.weight(1f), onClick = onClick)
        }
    }
}
