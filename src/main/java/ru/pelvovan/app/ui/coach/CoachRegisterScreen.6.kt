package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.ui.admin.FieldLabel
import ru.pelvovan.app.ui.admin.poolTimePickerColors

// Содержимое диалога переноса: текущее время занятия, новый день и время,
// причина; если занятие уже не впереди — предупреждение.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.MoveSessionDialogContent(
    session: Session,
    time: TimePickerState,
    ahead: Boolean,
    dayState: MutableState<String>,
    reasonState: MutableState<String>,
) {
    // The 420 dp cap and the scroll keep the tall TimePicker and the warning below it reachable.
    // Without them the content could outgrow the dialog.
    Column(
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            text = "Сейчас: ${formatDayTime(session.startsAt)}. " +
                "Переедет только эта тренировка: записи сохранятся, " +
                "родителям уйдёт уведомление.",
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(12.dp))
        // The day and reason live in the caller's states, and every edit is written straight into
        // them, so the caller reads them on confirm.
        DateField(
            value = dayState.value,
            onValueChange = { dayState.value = it },
            label = "Новый день",
        )
        Spacer(Modifier.height(12.dp))
        FieldLabel("Новое время")
        // The picker has no callback. The chosen time is read from `time` itself.
        TimePicker(state = time, colors = poolTimePickerColors())
        Spacer(Modifier.height(10.dp))
        PoolField(
            value = reasonState.value,
            onValueChange = { reasonState.value = it },
            label = "Причина — увидят записанные",
            placeholder = "чашу заняли соревнования",
        )
        // This only shows a warning and blocks nothing. The caller computes `ahead` and decides
        // what the confirm action does.
        if (!ahead) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Перенести можно только на будущее время.",
                color = Magenta700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}
