/*
 * Loads pool lane data for a selected day into one observable state. The show function records the
 * day first, then fetches the data in a coroutine, and applies the answer only if that day is
 * still selected.
 */
package ru.pelvovan.app.ui.coach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.poolLanes
import ru.pelvovan.app.data.remote.userMessage

class CoachLanesViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(CoachLanesState())
    val state: StateFlow<CoachLanesState> = _state.asStateFlow()

    fun show(day: String) {
        // Data already loaded for the same day stays visible while it reloads. Switching to a
        // different day sets it to null, so lanes from another day never appear under the new one.
        _state.update { it.copy(day = day, data = it.data.takeIf { data -> data?.day == day }, loading = true, error = null) }
        viewModelScope.launch {
            val result = runCatching { api.poolLanes(day) }
            // Results for a day that is no longer selected are dropped
            result.onSuccess { data -> _state.update { if (it.day == day) it.copy(data = data, loading = false) else it } }
            result.onFailure { error ->
                _state.update {
                    // A blank message from userMessage falls back to the fixed text, so a failure
                    // never leaves the error text empty.
                    if (it.day == day) it.copy(loading = false, error = error.userMessage().ifBlank { "Нет ответа" }) else it
                }
            }
        }
    }
}
