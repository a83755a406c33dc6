package ru.pelvovan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.neutral700

// Small state accessors for the screen's delegated state, the logout and cancel buttons,
// and the FieldRow layout used for labelled settings fields.

private fun readState(state: State<SettingsState>): SettingsState = state.value

private fun readChanging(changing: MutableState<Boolean>): Boolean = changing.value

private fun writeChanging(changing: MutableState<Boolean>, value: Boolean) {
    changing.value = value
}

private fun readEditingProfile(editingProfile: MutableState<Boolean>): Boolean = editingProfile.value

private fun writeEditingProfile(editingProfile: MutableState<Boolean>, value: Boolean) {
    editingProfile.value = value
}

private fun readConfirmLogout(confirmLogout: MutableState<Boolean>): Boolean = confirmLogout.value

private fun writeConfirmLogout(confirmLogout: MutableState<Boolean>, value: Boolean) {
    confirmLogout.value = value
}

/**
 * Leaving profile editing also clears the view model's message, so closing the form and dropping
 * its message always happen together.
 */
private fun clearEditingProfile(viewModel: SettingsViewModel, editingProfile: MutableState<Boolean>) {
    writeEditingProfile(editingProfile, false)
    viewModel.clearMessage()
}

/**
 * Same pairing as clearEditingProfile, for the changing flag.
 */
private fun clearChanging(viewModel: SettingsViewModel, changing: MutableState<Boolean>) {
    writeChanging(changing, false)
    viewModel.clearMessage()
}

/**
 * Closes the confirmation before starting logout. onLoggedOut is passed to the view model, not
 * called here, so it runs only when the view model invokes it.
 */
private fun logoutConfirmed(viewModel: SettingsViewModel, onLoggedOut: () -> Unit, confirmLogout: MutableState<Boolean>) {
    writeConfirmLogout(confirmLogout, false)
    viewModel.logout(onLoggedOut)
}

@Composable
private fun LogoutButtons(viewModel: SettingsViewModel, onLoggedOut: () -> Unit, confirmLogout: MutableState<Boolean>) {
                        // Cancel only hides the dialog. The destructive button goes through
                        // logoutConfirmed, which hides it as well.
                        PoolButton("Отмена", onClick = { writeConfirmLogout(confirmLogout, false) }, variant = PoolButtonVariant.Secondary)
                        PoolButton("Выйти", onClick = { logoutConfirmed(viewModel, onLoggedOut, confirmLogout) }, destructive = true)
}

private fun readWaiting(waiting: State<Int>): Int = waiting.value

@Composable
private fun FieldRow(label: String, content: @Composable ColumnScope.() -> Unit) {
    // Top alignment keeps the label level with the first line when the content runs to several
    // lines.
    Row(
        modifier = Modifier.fillMaxWidth().poolBlock(),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 96dp width lines labels up across rows. The weighted column takes all
        // remaining width.
        Text(
            text = label,
            modifier = Modifier.width(96.dp),
            fontSize = 13.sp,
            lineHeight = 17.sp,
            color = neutral700,
        )
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f),
        ) {
            content()
        }
    }
}
