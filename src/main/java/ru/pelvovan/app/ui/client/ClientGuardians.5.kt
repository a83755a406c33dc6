package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.SecondParentMatch

/**
 * «Ребёнок уже записан»: tells a second parent that the child is already enrolled and, when allowed,
 * lets them ask the main parent for access. The child appears in their list once access is given.
 */
// Child name and gender come from the match, so the second parent only presses one button.
@Composable
fun SecondParentAskDialog(
    match: SecondParentMatch,
    busy: Boolean,
    onAsk: () -> Unit,
    onClose: () -> Unit,
) {
    // A blank or whitespace-only name counts as missing, so the title and body use generic wording
    // instead of an empty name.
    val kid = match.child?.trim()?.takeIf { it.isNotEmpty() }
    // Only "f" and "m" pick a gendered verb form; any other value, including null, gets the
    // neutral "записан(а)".
    val enrolled = when (match.gender) { "f" -> "записана"; "m" -> "записан"; else -> "записан(а)" }
    PoolDialog(
        title = if (kid != null) "$kid уже $enrolled" else "Ребёнок уже записан",
        onClose = onClose,
        buttons = {
            if (match.canAsk) {
                PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
                // While busy the button is disabled and relabelled, so a second press cannot send
                // a duplicate access request.
                PoolButton(if (busy) "Отправляю…" else "Попросить доступ", onAsk, enabled = !busy)
            } else PoolButton("Понятно", onClose)
        },
    ) {
        DialogText(match.text)
        if (match.canAsk) {
            Spacer(Modifier.height(10.dp))
            DialogText(
                "Заявка в бассейн не нужна — её снимем, а основному родителю уйдёт запрос. " +
                    "Как только он даст доступ, ${kid ?: "ребёнок"} появится в вашем списке и придёт уведомление.",
                color = neutral700,
            )
        }
    }
}

// Shows the access dialog while the state holds a pending access ask; nothing otherwise.
@Composable
fun SecondParentAskHost(viewModel: ClientViewModel, state: ClientState) {
    // Returns before composing anything, so the dialog closes as soon as askAccessFor is cleared.
    val ask = state.askAccessFor ?: return
    val match = ask.match
    SecondParentAskDialog(
        match = match,
        busy = state.guardianBusy,
        onAsk = remember(viewModel, ask) { { viewModel.askGuardianAccess(ask.requestId) } },
        onClose = viewModel::closeAccessAsk,
    )
}
