package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.ink

// Dialog body warning that entries from the calendar will disappear from the schedule.
internal val calendarEntriesRemovedText: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "Записи из него пропадут из вашего расписания здесь.",
        color = ink,
        fontSize = 14.sp,
        lineHeight = 19.sp,
    )
}

// Dialog body warning that the previous link stops working and must be replaced elsewhere.
internal val previousCalendarLinkInvalidatedText: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "Прежняя перестанет работать — в другом календаре её придётся заменить.",
        color = ink,
        fontSize = 14.sp,
        lineHeight = 19.sp,
    )
}
