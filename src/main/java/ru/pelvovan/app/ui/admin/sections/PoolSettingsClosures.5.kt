package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.asText
import ru.pelvovan.app.core.design.rememberTimeChoice
import ru.pelvovan.app.ui.admin.poolTimePickerColors

/**
 * Dialog for choosing a time; the chosen value goes back to the caller as text built by asText().
 */
@Composable
private fun TimeDialog(title: String, initial: String, onPick: (String) -> Unit, onClose: () -> Unit) {
    val state = rememberTimeChoice(initial, "08:00")
    // The confirm button only calls onPick and never calls onClose itself.
    PoolDialog(title, onClose, confirm = {
        PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
        PoolButton("Готово", remember(onPick, state) { { onPick(state.asText()) } })
    }) {
        // Scrolling lets the picker stay reachable when the dialog is shorter than the picker.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            TimePicker(state = state, colors = poolTimePickerColors())
        }
    }
}
