/*
 * Fetches one page of photo-consent records for a state and exposes it as Compose state, with a
 * loading flag and a user-readable error; each new load cancels the previous one.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PhotoConsentPage
import ru.pelvovan.app.data.remote.photoConsentList
import ru.pelvovan.app.data.remote.userMessage

/** Loads the photo-consent list for the given state, with loading and error state. */
class AdminConsentViewModel(private val api: ApiService) : ViewModel() {
    /**
     * Setters are private, so only load changes these values.
     */
    var page by mutableStateOf<PhotoConsentPage?>(null); private set; var error by mutableStateOf<String?>(null); private set; var loading by mutableStateOf(false); private set
    private var loadJob: Job? = null
    fun load(state: String) {
        // Cancelling first keeps a slower earlier request from overwriting the page for a newer
        // state.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            loading = true
            // Cancellation is rethrown, not shown as an error; on any other failure the previous
            // page stays.
            runCatching { api.photoConsentList(state) }
                .onSuccess { page = it; error = null }
                .onFailure { if (it is CancellationException) throw it; error = it.userMessage() }
            loading = false
        }
    }
}
