package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.PoolScheduleItem
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_file_text

private fun scheduleState(state: State<PoolScheduleState>): PoolScheduleState {return state.value}

private fun cellValue(cell: MutableState<Cell?>): Cell? {return cell.value}

private fun setCellValue(cell: MutableState<Cell?>, value: Cell?) {cell.value = value}

// Lazy list content of the pool timetable: header, load status, lane grid and footer.
private fun LazyListScope.scheduleContent(
    rows: List<Int>,
    onBack: () -> Unit,
    orphans: List<PoolScheduleItem>,
    schedule: PoolScheduleViewModel,
    state: State<PoolScheduleState>,
    lanes: List<Int>,
    day: List<String>,
    cell: MutableState<Cell?>
) {
    item {
        Column(
            modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ScreenHeader(
                "Расписание чаши",
                "неделя целиком · по одному дню за раз",
                onBack = onBack
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                scheduleCells(schedule, state)
            }
            Text(
                "В клетке — фамилия тренера. Нажмите на клетку, чтобы поставить группу, убрать тренировку или назначить тренера.",
                fontSize = 13.sp,
                lineHeight = 17.sp,
                color = neutral700,
                modifier = Modifier.padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 0.dp)
            )
            // The count is of unassigned items, but group names are deduplicated. For example,
            // three items from groups A, A and B read "Без тренера: 3 — A, B".
            if (!orphans.isEmpty()) {
                Text(
                    "Без тренера: " + orphans.size + " — " + orphans.map { it.groupName }.distinct()
                        .joinToString(", "),
                    color = magenta700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier.padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 0.dp)
                )
            }
            Spacer(Modifier.height(10.dp))
            // The reference is kept across recompositions while the view model is the same, so
            // PoolButton gets an unchanged click handler.
            val delegate = remember(schedule) { schedule::downloadPdf }
            PoolButton(
                "Выгрузить PDF",
                delegate,
                PoolButtonVariant.Secondary,
                false,
                false,
                true,
                false,
                Res.drawable.ic_file_text
            )
            Spacer(Modifier.height(14.dp))
        }
    }
    // Only one of these three branches applies at a time. While the first load is running, a
    // placeholder item is shown. Once loaded is set, the grid stays visible even if loading is
    // true again.
    if (scheduleState(state).loading && !scheduleState(state).loaded) {
        item(content = `ComposableSingletons$PoolScheduleScreenKt`.`lambda$329585396`)
    }
    // This is neither loading nor loaded: the idle item is shown before any load has been started.
    if (!scheduleState(state).loading && !scheduleState(state).loaded) {
        item {
            scheduleIdle(schedule, state)
        }
    }
    // The lane header goes first so that its columns line up with each row's lane cells below.
    if (scheduleState(state).loaded) {
        item {
            LaneHeader(lanes)
        }
        // This adds one lazy item per entry in rows, and scheduleRow finds its row by index.
        items(rows.size) { index ->
            scheduleRow(rows, lanes, day, state, cell, index)
        }
        item(content = `ComposableSingletons$PoolScheduleScreenKt`.`lambda$1902638435`)
    }
    // The footer item is added in every state.
    item(content = `ComposableSingletons$PoolScheduleScreenKt`.`lambda$-736377392`)
}
