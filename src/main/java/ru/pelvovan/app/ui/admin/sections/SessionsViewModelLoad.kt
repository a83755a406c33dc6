/*
 * Fetches one day's sessions into the view model's state and discards the result if a newer
 * request number was set while the call was running.
 */
package ru.pelvovan.app.ui.admin.sections

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.userMessage

internal suspend fun SessionsViewModel.loadSessions(request: Int, day: String) {
    val result = runCatching { api.sessions(day, day, 1).items }
    // A newer load has started meanwhile; drop this outdated result.
    if (request != sessionsRequest) return
    result.onSuccess { items ->
        _state.update { it.copy(sessions = items, loaded = true, error = null, revision = it.revision + 1) }
    }.onFailure { error ->
        _state.update { it.copy(error = error.userMessage()) }
    }
    // Runs after success or failure, so only the latest request clears the loading flag.
    _state.update { it.copy(loading = false) }
}
