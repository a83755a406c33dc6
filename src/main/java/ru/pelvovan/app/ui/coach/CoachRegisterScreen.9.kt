package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.RosterEntry

private fun setSkillText(textState: MutableState<String>, s: String) {
    textState.value = s
}

private fun giveSkillAward(
    viewModel: CoachViewModel,
    entry: RosterEntry,
    onClose: () -> Unit,
    textState: MutableState<String>
) {
    // The typed text is trimmed of surrounding whitespace and read before onClose runs.
    viewModel.giveAward(entry.athleteId, "medal", "progress", null, textState.value.trim())
    onClose()
}

// Rethrows any throwable without the caller having to declare it.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    throw thrown as T
}
