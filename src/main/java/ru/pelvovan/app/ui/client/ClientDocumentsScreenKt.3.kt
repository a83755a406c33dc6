package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.PoolRequest

private fun submitDraft(viewModel: ClientViewModel, draft: PoolRequest) {
    viewModel.submitRequest(draft.id)
}

@Composable
private fun LazyItemScope.returnedRequestItem(
    returned: ReturnedRequest,
    certAthlete: Athlete?,
    canOpenFix: Boolean,
    form: DocumentsForm,
    viewModel: ClientViewModel,
    state: State<ClientState>,
) {
    Column(
        Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionKicker("Заявка требует исправления")
        // Blank notes are hidden, not shown as empty quotes.
        returned.note?.takeIf { it.isNotBlank() }?.let {
            Text("«$it»", Modifier.padding(bottom = 10.dp), color = ink, fontSize = 14.sp, lineHeight = 19.sp)
        }
        // The fixer text is only built when there is a certificate athlete this client cannot fix;
        // otherwise it stays null and the other branches decide.
        val fixer = certAthlete?.takeIf { !canFixReturned(clientState(state), it, returned) }?.let {
            returnedFixer(it, returned)
        }
        if (fixer != null) {
            Text(fixer, color = neutral700, fontSize = 14.sp, lineHeight = 19.sp)
        } else if (!canOpenFix) {
            Text("Исправьте и отправьте её во «Входящих» или в «Детях».", color = neutral700, fontSize = 14.sp, lineHeight = 19.sp)
        } else {
            // Read during composition, so it sets only the button label; the click checks the fix
            // state again when it runs.
            val isOpenFix = clientState(state).fix != null
            // Closes the documents editor (saving first when dirty), then opens the fix
            // view unless one is already open at the time of the click.
            PoolButton(
                if (isOpenFix) "Вернуться к заявке" else "Исправить и отправить",
                onClick = { if (form.dirty) viewModel.saveDocuments { viewModel.closeDocuments() } else viewModel.closeDocuments(); if (clientState(state).fix == null) viewModel.openFix(form.athleteId) },
                enabled = !state.value.busy && !form.saving, fullWidth = true,
            )
        }
    }
}

private fun estimateCertificate(viewModel: ClientViewModel, child: Athlete, from: String, to: String?) {
    viewModel.estimateCertificate(child.id, from, to)
}

/**
 * The local selection is cleared before the estimate, so both reset together.
 */
private fun clearCertificateEstimate(viewModel: ClientViewModel, certFor: MutableState<Athlete?>) {
    certFor.value = null
    viewModel.clearEstimate()
}

@Composable
private fun FlowRowScope.documentsFlowRowActions(
    viewModel: ClientViewModel,
    picked: Athlete,
    form: DocumentsForm,
    switchTo: MutableState<Athlete?>,
) {
    PoolButton(
        "Отмена",
        onClick = { switchTo.value = null },
        variant = PoolButtonVariant.Secondary,
        compact = true,
    )
    PoolButton(
        "Не сохранять",
        onClick = { discardAndOpenDocuments(viewModel, picked, switchTo) },
        variant = PoolButtonVariant.Ghost,
        compact = true,
    )
    // Only Save is disabled during a save; Cancel and Don't save stay available.
    PoolButton(
        "Сохранить",
        onClick = { saveAndOpenDocuments(viewModel, switchTo, picked) },
        compact = true,
        enabled = !form.saving,
    )
}

/**
 * Opens the picked athlete's documents without saving the current form first.
 */
private fun discardAndOpenDocuments(viewModel: ClientViewModel, picked: Athlete, switchTo: MutableState<Athlete?>) {
    switchTo.value = null
    viewModel.openDocuments(picked)
}

/**
 * The switch prompt is cleared at once, but the picked athlete's documents open only from the save
 * callback, after the save finishes.
 */
private fun saveAndOpenDocuments(viewModel: ClientViewModel, switchTo: MutableState<Athlete?>, picked: Athlete) {
    switchTo.value = null
    viewModel.saveDocuments { viewModel.openDocuments(picked) }
}

// The year is appended only when it differs from the current one.
private fun savedOnText(value: String): String {
    // Both strings must start with a four-digit year, because only their first four characters are
    // compared.
    val y = value.take(4)
    return formatDate(value) + if (y == today().take(4)) "" else " $y"
}
