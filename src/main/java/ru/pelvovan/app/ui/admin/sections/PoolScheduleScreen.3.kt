package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.weekdayShort

@Composable
fun PoolScheduleScreen(
    schedule: PoolScheduleViewModel,
    modifier: Modifier = Modifier,
) {
    val state by schedule.state.collectAsState()
    var cell by remember { mutableStateOf<Cell?>(null) }
    val rows = state.rows
    val lanes = state.lanes
    val day = state.day
    // Keyed on the view model, so loading runs once per instance and again only when a different
    // one is passed in, not on every recomposition.
    LaunchedEffect(schedule) { schedule.load() }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        item {
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                (1..7).forEach { weekday ->
                    val on = weekday == state.weekday
                    // Exactly one of the seven buttons matches state.weekday and is drawn as
                    // Primary.
                    PoolButton(
                        weekdayShort(weekday),
                        { schedule.showWeekday(weekday) },
                        if (on) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        fullWidth = true,
                    )
                }
            }
        }
        // The error sits above the grid, so rows already loaded stay visible under it.
        if (state.error != null) {
            item {
                // A blank error message falls back to the generic hint.
                ErrorState(
                    "Не удалось загрузить расписание",
                    state.error?.takeUnless { it.isBlank() } ?: "Проверьте связь и повторите",
                    schedule::load,
                )
            }
        }
        // The grid needs both rows and lanes. If either is empty, only the weekday picker and any
        // error are shown.
        if (rows.isNotEmpty() && lanes.isNotEmpty()) {
            item {
                LaneHeader(lanes)
            }
            items(rows.size) { index ->
                val row = rows[index]
                // The tap handler reads state when it is called, so the cell takes the weekday
                // current at tap time.
                GridRow(row, index, rows, lanes, day) { lane, here ->
                    cell = Cell(state.weekday, rows[index].from, lane, here)
                }
            }
        }
    }
}

@Composable
private fun LaneHeader(lanes: List<Int>) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding).padding(bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(54.dp))
        for (lane in lanes) {
            // Each lane gets an equal share of the width after the spacer. With 4 lanes, each
            // label gets a quarter.
            Text(
                "дор. $lane",
                modifier = Modifier.weight(1f),
                color = neutral600,
                fontSize = 11.sp,
                letterSpacing = 0.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
            )
        }
    }
}
