/*
 * Loads page 1 of groups and stores either the list or a failure message in state.
 */
package ru.pelvovan.app.ui.coach

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.userMessage

internal suspend fun CoachViewModel.loadGroups(request: Int) {
    val groups = runCatching { api.groups(1).items }
    // A newer request has started; its result wins.
    if (request != groupsRequest) return
    groups.onSuccess { data ->
        _state.update { it.copy(myGroups = data, groupsFailed = false) }
    }.onFailure { error ->
        _state.update { it.copy(groupsFailed = true, error = error.userMessage()) }
    }
    // Runs after either outcome; a stale request returns earlier and leaves this flag alone.
    _state.update { it.copy(refreshingGroups = false) }
}
