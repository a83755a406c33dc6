package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import ru.pelvovan.app.data.remote.RestorationRow
import ru.pelvovan.app.data.remote.SickDecisionsResponse
import ru.pelvovan.app.data.remote.SickRestorations
import ru.pelvovan.app.ui.admin.AdminState
import ru.pelvovan.app.ui.admin.AdminViewModel

// Accessors for the screen's observed and remembered state holders.
private fun sickRestorationsState(state: State<SickRestorationsState>): SickRestorationsState = state.value

private fun adminState(admin: State<AdminState>): AdminState = admin.value

/**
 * Reading value during composition subscribes the caller, so it recomposes whenever the list
 * changes.
 */
private fun restorationList(list: MutableState<RestorationList>): RestorationList = list.value

/**
 * Assigning value schedules recomposition of every reader of this holder. The setters below work
 * the same way.
 */
private fun setRestorationList(list: MutableState<RestorationList>, value: RestorationList) {
    list.value = value
}

private fun cardOpened(cardOpened: MutableState<Boolean>): Boolean = cardOpened.value

private fun setCardOpened(cardOpened: MutableState<Boolean>, value: Boolean) {
    cardOpened.value = value
}

private fun queueOpen(queueOpen: MutableState<Boolean>): Boolean = queueOpen.value

private fun setQueueOpen(queueOpen: MutableState<Boolean>, value: Boolean) {
    queueOpen.value = value
}

// Switches the admin queue to all kinds, closes the queue picker and reloads.
private fun onQueueAll(
    viewModel: AdminViewModel,
    model: SickRestorationsViewModel,
    queueOpen: MutableState<Boolean>,
) {
    // The kind is set before load is called, so the reload starts only after the queue kind has
    // switched.
    viewModel.setQueueKind("all")
    setQueueOpen(queueOpen, false)
    model.load()
}

@Composable
private fun SickRestorationsList(
    listState: LazyListState,
    data: SickDecisionsResponse,
    state: State<SickRestorationsState>,
    onBack: () -> Unit,
    model: SickRestorationsViewModel,
    rest: SickRestorations,
    total: RestorationRow,
    fromInbox: Boolean,
    viewModel: AdminViewModel,
    queueOpen: MutableState<Boolean>,
    list: MutableState<RestorationList>,
    cardOpened: MutableState<Boolean>,
) {
    // The caller owns listState, so the scroll position survives recomposition of this list.
    LazyColumn(modifier = Modifier.fillMaxWidth(), state = listState) {
        // The holders themselves are passed rather than their values, so the reads happen where
        // the items are built.
        sickRestorationsItems(
            data = data,
            rest = rest,
            total = total,
            onBack = onBack,
            state = state,
            model = model,
            fromInbox = fromInbox,
            viewModel = viewModel,
            queueOpen = queueOpen,
            list = list,
            cardOpened = cardOpened,
        )
    }
}
