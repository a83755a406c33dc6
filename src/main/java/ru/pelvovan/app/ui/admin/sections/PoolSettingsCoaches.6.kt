package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.data.remote.CoachProfilePending
import ru.pelvovan.app.data.remote.PoolCoachRow

// Pool settings coaches screen: a small note text and the reject action for a pending coach profile.

// Rejects the pending profile with the trimmed note, then clears the reject form and closes the editor.
private fun rejectCoachProfile(
    vm: PoolSettingsViewModel,
    p: CoachProfilePending,
    note: MutableState<String>,
    onClose: () -> Unit,
    rejecting: MutableState<Boolean>,
) {
    // The note is trimmed before sending, so surrounding whitespace never reaches rejectCoach.
    vm.rejectCoach(p.id, readNote(note).trim()) {
        // Runs only when rejectCoach invokes this callback; until then the rejecting flag and note
        // keep their values, and the editor closes last.
        setRejecting(rejecting, false); setNote(note, ""); onClose()
    }
}

@Composable
private fun WasNote(text: String) {
    Text(text, fontSize = 13.sp,
        color = cyan700, modifier = Modifier.padding(top = 4.dp), lineHeight = 17.sp)
}
