package ru.pelvovan.app.ui.coach

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.RosterEntry

@Composable
private fun sendButtonContent(viewModel: CoachViewModel, announcing: MutableState<Boolean>, text: MutableState<String>) {
    PoolButton("Отмена", { announcing.value = false }, PoolButtonVariant.Secondary)
    // Disabled while the text is blank, so an empty announcement is never sent.
    PoolButton("Отправить", { submitAnnouncement(viewModel, text, announcing) }, enabled = text.value.isNotBlank())
}

/** Отправляет объявление тренера и закрывает форму. */
private fun submitAnnouncement(viewModel: CoachViewModel, text: MutableState<String>, announcing: MutableState<Boolean>) {
    viewModel.announce(text.value.trim())
    announcing.value = false
}

@Composable
private fun cancelButtonContent(viewModel: CoachViewModel, canceling: MutableState<Boolean>, reason: MutableState<String>) {
    PoolButton("Не отменять", { canceling.value = false }, PoolButtonVariant.Secondary)
    // Disabled while the reason is blank, so a whitespace-only reason is never submitted.
    PoolButton("Отменить тренировку", { submitCancellation(viewModel, reason, canceling) }, destructive = true, enabled = reason.value.isNotBlank())
}

/** Отменяет тренировку с причиной и закрывает форму. */
private fun submitCancellation(viewModel: CoachViewModel, reason: MutableState<String>, canceling: MutableState<Boolean>) {
    viewModel.cancelSession(reason.value.trim())
    canceling.value = false
}

@Composable
private fun restoreButtonContent(viewModel: CoachViewModel, restoring: MutableState<Boolean>) {
    PoolButton("Не возвращать", { restoring.value = false }, PoolButtonVariant.Secondary)
    // Restoring needs no input, so this button is never disabled.
    PoolButton("Вернуть", { viewModel.restoreSession(); restoring.value = false })
}

@Composable
fun UnmarkDialog(entry: RosterEntry, onConfirm: () -> Unit, onClose: () -> Unit) {
    // A canceled entry with a warning only gets an informational dialog with no confirm button, so
    // onConfirm is never offered for it.
    if (entry.status == "canceled" && entry.warnedAt != null) {
        PoolDialog(
            title = "«Не был» — по предупреждению",
            onClose = onClose,
            buttons = { PoolButton("Понятно", onClose) },
        ) {
            Text(
                "${entry.fullName}: ${warnedAbsenceWords(entry)}. Снимать «Не был» не нужно. " +
                    "Если ребёнок всё-таки пришёл — нажмите «Был».",
                color = neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
        return
    }
    // Both "attended" and "late" read as «Был»; every other status, including canceled without a
    // warning, reads as «Не был».
    val status = if (entry.status == "attended" || entry.status == "late") "Был" else "Не был"
    // With no awards the note is empty; otherwise its leading space joins it to the previous
    // sentence.
    val awardsNote = if (entry.awards.isEmpty()) "" else
        " Награды за эту тренировку снимутся вместе с отметкой — кроме тех, что уже ушли в кубок."
    PoolDialog(
        title = "Снять отметку?",
        onClose = onClose,
        buttons = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton("Снять", onConfirm, destructive = true)
        },
    ) {
        Text(
            "${entry.fullName}: отметка «$status» снимется, в ведомости ребёнок останется без отметки. " +
                "Поставить её снова можно одним нажатием.$awardsNote",
            color = neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}
