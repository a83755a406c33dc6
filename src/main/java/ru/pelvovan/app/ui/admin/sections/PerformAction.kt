package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.userMessage

/**
 * Run [block], then reload the list and (optionally) [rosterId]'s roster on
 * success; on failure surface the error.
 */
fun EventsViewModel.perform(
    block: suspend () -> Unit,
    rosterId: String?,
    done: String?,
) {
    viewModelScope.launch {
        // Any failure in block skips both reloads and only sets error.
        runCatching { block() }
            .onSuccess {
                // A null done clears any earlier message rather than keeping it.
                _state.update { it.copy(message = done) }
                refresh()
                if (rosterId != null) loadRoster(rosterId)
            }.onFailure { fail ->
                _state.update { it.copy(error = fail.userMessage()) }
            }
    }
}
