package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TimePicker
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.asText
import ru.pelvovan.app.core.design.rememberTimeChoice
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.data.remote.SaunaRoomRef
import ru.pelvovan.app.ui.admin.poolTimePickerColors

@Composable
private fun SaunaTimeDialog(
    initial: String,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) {
    val time = rememberTimeChoice(initial, "18:00")
    PoolDialog(
        "С какого времени",
        onClose,
        {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            // Only onPick runs here; closing the dialog after a pick is up to the caller.
            PoolButton("Выбрать", { onPick(time.asText()) })
        },
    ) {
        // Scrolling keeps the whole picker reachable when the dialog is shorter than it.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            TimePicker(state = time, colors = poolTimePickerColors())
        }
    }
}

private fun setRoom(model: SaunaViewModel, room: SaunaRoomRef) =
    model.editForm { it.copy(roomId = room.id) }

private fun setHour(model: SaunaViewModel, hour: Int) = model.editForm { it.copy(hour = hour) }

// An empty end date is filled 90 days ahead once a repeat is chosen; weekly repeats
// without weekdays start with the booking's own weekday.
private fun setRepeat(model: SaunaViewModel, key: String) =
    model.editForm {
        // A non-empty until is kept as is, even when the repeat is cleared.
        it.copy(
            repeat = key,
            until = it.until.ifEmpty { if (key.isEmpty()) "" else shiftDays(it.day, 90) },
            weekdays =
                if (it.weekdays.isEmpty() && (key == "week" || key == "2weeks"))
                    setOf(weekdayOf(it.day))
                else it.weekdays,
        )
    }

/**
 * When on is true the day is removed, otherwise added, so on is the day's current state; set
 * semantics keep a day from appearing twice.
 */
private fun toggleWeekday(model: SaunaViewModel, on: Boolean, d: Int) =
    model.editForm { f -> f.copy(weekdays = if (on) f.weekdays - d else f.weekdays + d) }
