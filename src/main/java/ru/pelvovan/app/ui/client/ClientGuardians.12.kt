package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.Guardian

// Guardians screen: lists the client's own athletes and wires the invite, link,
// removal and accept dialogs to the view model.
@Composable
fun ClientGuardiansScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var inviteFor by remember { mutableStateOf<Athlete?>(null) }
    var removingGuardian by remember { mutableStateOf<Guardian?>(null) }
    var accepting by remember { mutableStateOf(false) }
    val links = rememberGuardianLinkActions(viewModel)
    PoolBackHandler(onBack = onBack)
    // Once a guardian link arrives, the invite dialog closes so the link dialog replaces it. Keyed
    // on the link, so it reruns each time a new one is shown.
    LaunchedEffect(state.guardianLinkShown) { if (state.guardianLinkShown != null) inviteFor = null }
    // Guarded athletes and the client's own profile are left out of the list.
    val own = state.athletes.filter { !it.guarded && !it.isSelf }
    LazyColumn(Modifier.fillMaxSize()) { guardiansListContent(own, viewModel, onBack, state, links, inviteFor, removingGuardian, accepting) }
    // Delegated state can't be smart-cast, so it is read into a local. The dialog lambdas keep
    // this athlete even after inviteFor is cleared.
    val invitee = inviteFor
    if (invitee != null) InviteGuardianDialog(invitee, state.guardianBusy,
        { fio, phone -> sendGuardianInvite(viewModel, invitee, fio, phone) }, { inviteFor = null })
    val shown = state.guardianLinkShown
    if (shown != null) GuardianLinkDialog(shown, { links.share(shown) }, { links.copy(shown) }, viewModel::closeGuardianLink)
    val removed = removingGuardian
    if (removed != null) {
        // Null when the guardian's athlete is no longer in the list; the dialog is given it as is.
        val removedChild = state.athletes.firstOrNull { it.id == removed.athleteId }
        RemoveGuardianDialog(removed, removedChild, state.guardianBusy,
            { confirmGuardianRemoval(viewModel, removed, onDismiss = { removingGuardian = null }) }, { removingGuardian = null })
    }
    if (accepting) AcceptInviteDialog(state.guardianBusy,
        { text -> acceptGuardianInvite(viewModel, text, onDismiss = { accepting = false }) }, { accepting = false })
}
