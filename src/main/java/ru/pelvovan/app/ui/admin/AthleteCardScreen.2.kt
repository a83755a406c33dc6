package ru.pelvovan.app.ui.admin

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.Group

@Composable
fun AthleteCardScreen(viewModel: AdminViewModel, card: AthleteCard) {
    val state by viewModel.state.collectAsState()

    // These flags are remembered without a key on card, so they keep their values if a different
    // card is passed in.
    var editing by remember { mutableStateOf(false) }
    var archiving by remember { mutableStateOf(false) }
    var writing by remember { mutableStateOf(false) }
    var transferring by remember { mutableStateOf(false) }
    var clearingHistory by remember { mutableStateOf(false) }
    var revoking by remember { mutableStateOf(false) }
    var linking by remember { mutableStateOf(false) }
    var unlinking by remember { mutableStateOf(false) }
    var moving by remember { mutableStateOf(false) }
    var resetting by remember { mutableStateOf(false) }
    var changingPhone by remember { mutableStateOf(false) }
    var restoring by remember { mutableStateOf(false) }
    var documents by remember { mutableStateOf(false) }

    if (documents) {
        AthleteDocumentsSheet(
            card = card,
            onDismiss = {
                documents = false
                // Manually added athletes: reload the card and refresh the search results.
                if (card.athlete.manual) {
                    viewModel.openCard(card.athlete.id)
                    // state is read when the sheet closes, so the search reruns with the query
                    // current at that moment.
                    viewModel.search(state.query, "any")
                }
            },
        )
    }

    if (editing) {
        EditAthleteDialog(
            card = card,
            onSave = { last, first, middle, year ->
                viewModel.editAthlete(card.athlete.id, last, first, middle, year)
                editing = false
            },
        )
    }

    // Each destructive action runs only from the confirm button, which then closes its dialog.
    // Cancel and outside dismissal only clear the flag.
    if (archiving) {
        AlertDialog(
            onDismissRequest = { archiving = false },
            confirmButton = {
                PoolButton("Отмена", { archiving = false }, variant = PoolButtonVariant.Secondary)
                PoolButton(
                    "Убрать",
                    { viewModel.archiveAthlete(card.athlete.id); archiving = false },
                    destructive = true,
                )
            },
        )
    }

    if (writing) {
        MessageDialog(
            onSend = { text ->
                viewModel.sendMessage("client", text, athleteId = card.athlete.id)
            },
        )
    }

    if (transferring) {
        TransferDialog(
            onPick = { group: Group ->
                viewModel.enrollAthlete(card.athlete.id, group)
                transferring = false
            },
        )
    }

    // Unlike the other dialogs, this one is driven by view-model state rather than a local flag,
    // so it stays up until the view model clears ageConflict. Confirming repeats the enrollment
    // for the conflict's own athlete and group, with the extra true argument.
    state.ageConflict?.let { conflict ->
        AgeConflictDialog(
            conflict = conflict,
            onConfirm = { viewModel.enrollAthlete(conflict.athleteId, conflict.group, true) },
        )
    }

    if (clearingHistory) {
        AlertDialog(
            onDismissRequest = { clearingHistory = false },
            confirmButton = {
                PoolButton("Отмена", { clearingHistory = false }, variant = PoolButtonVariant.Secondary)
                PoolButton(
                    "Очистить",
                    { viewModel.clearHistory(card.athlete.id); clearingHistory = false },
                    destructive = true,
                )
            },
        )
    }

    if (revoking) {
        AlertDialog(
            onDismissRequest = { revoking = false },
            confirmButton = {
                PoolButton("Отмена", { revoking = false }, variant = PoolButtonVariant.Secondary)
                PoolButton(
                    "Снять допуск",
                    { viewModel.revokeClearance(card.athlete.id); revoking = false },
                    destructive = true,
                )
            },
        )
    }

    // The link dialog is only reachable when the card has a parent, because the parent's id is
    // part of the link. With no parent, setting linking shows nothing.
    card.parent?.let { parent ->
        if (linking) {
            LinkFamilyDialog(
                onPick = { other: ClientRow ->
                    viewModel.linkFamily(card.athlete.id, parent.id, other)
                    linking = false
                },
            )
        }
    }
}
