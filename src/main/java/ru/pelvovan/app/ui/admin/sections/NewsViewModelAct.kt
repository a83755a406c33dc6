package ru.pelvovan.app.ui.admin.sections

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.userMessage

/** Shared wrapper: run a mutation in the background. On success, show [done]
 *  and refresh the list. On failure, show the error's user message. */
internal fun NewsViewModel.act(done: String, block: suspend () -> Unit) {
    scope.launch {
        // runCatching catches every Throwable, so a cancelled block also ends up in onFailure.
        runCatching { block() }
            .onSuccess {
                _state.update { st -> st.copy(message = done, busy = false) }
                // Runs only after the block succeeded.
                refresh()
            }
            .onFailure { e ->
                _state.update { st -> st.copy(message = e.userMessage(), busy = false) }
            }
    }
}
