package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.dayNumber
import ru.pelvovan.app.core.design.weekdayShort
import ru.pelvovan.app.data.remote.PoolWeekDay
import ru.pelvovan.app.data.remote.PoolWeekResponse

@Composable
private fun LazyItemScope.lanesWindowItem(
    state: PoolWeekState,
    data: PoolWeekResponse,
    changes: List<PoolWeekChange>,
    week: PoolWeekViewModel,
    onOpenDay: (PoolWeekDay) -> Unit,
    day: String,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = PoolScreenPadding),
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            // Count is appended only when non-empty, e.g. three changes in week mode give
            // "Изменения недели · 3". weight(1f) pushes the toggle to the right edge.
            SectionKicker(
                text = (if (state.wholeWeek) "Изменения недели" else "Изменения дня") +
                    if (changes.isNotEmpty()) " · ${changes.size}" else "",
                modifier = Modifier.weight(1f),
            )
            // Label names the scope a tap switches to, not the current one.
            PoolButton(
                text = if (state.wholeWeek) "только этот день" else "вся неделя",
                onClick = remember(week) { { week.toggleWholeWeek() } },
                variant = PoolButtonVariant.Ghost,
                small = true,
            )
        }

        if (state.wholeWeek) {
            Text(
                text = weekTitle(data.from, data.to),
                fontSize = 13.sp,
                lineHeight = 17.sp,
                color = Neutral700,
                modifier = Modifier.padding(bottom = 6.dp),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(bottom = 6.dp),
            ) {
                data.days.forEach { d ->
                    val label = "${weekdayShort(d.weekday)} ${dayNumber(d.date)}"
                    PoolButton(
                        text = label,
                        onClick = remember(onOpenDay, d) { { onOpenDay(d) } },
                        variant = if (d.date == day) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        small = true,
                    )
                }
            }
        }

        // Empty-state wording follows the same week or day scope as the header.
        if (changes.isEmpty()) {
            Text(
                text = "Отмен, переносов и подмен " + (if (state.wholeWeek) "на этой неделе" else "в этот день") + " нет — всё идёт по расписанию.",
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
                color = Neutral700,
            )
        }
    }
}
