package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.sickDecisions
import ru.pelvovan.app.data.remote.userMessage

/**
 * Admin list of sick-leave restoration decisions. Holds the screen UI state and the
 * load/reload logic; network calls are delegated to [ApiService] and failures are
 * mapped to text via [userMessage]. Opening the screen resets the filter to the year view.
 */
class SickRestorationsViewModel(private val api: ApiService) : ViewModel() {

    private var requestNo = 0

    private val _state = MutableStateFlow(SickRestorationsState())
    val state: StateFlow<SickRestorationsState> = _state.asStateFlow()

    /** Resets the filter to the year view with no group, then loads. */
    fun open() {
        val s = _state.value
        if (s.period != "year" || s.groupId != null) {
            // Clearing the result keeps data for the old filter off screen until the new reply
            // arrives.
            _state.update { it.copy(period = "year", groupId = null, data = null) }
        }
        load()
    }

    fun setPeriod(period: String) {
        if (period == _state.value.period) return
        _state.update { it.copy(period = period, data = null) }
        load()
    }

    fun setGroup(groupId: String?) {
        if (groupId == _state.value.groupId) return
        _state.update { it.copy(groupId = groupId, data = null) }
        load()
    }

    fun load() {
        // Each call takes a new number, and a reply is applied only if no later load has started
        // since. This stops an older, slower reply from overwriting results for newer filters.
        val no = ++requestNo
        // The filter is read once here. Changes made while the request runs trigger their own
        // load.
        val asked = _state.value
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.sickDecisions(asked.period, asked.groupId) }
                .onSuccess { r ->
                    if (no != requestNo) return@onSuccess
                    _state.update { s ->
                        // keep the active group pickable even if the server omitted it
                        val keep = s.groups.firstOrNull { it.id == r.groupId }
                        val groups = if (keep != null && r.groups.none { it.id == keep.id }) {
                            r.groups + keep
                        } else {
                            r.groups
                        }
                        // groupId is taken from the reply, so the server's group replaces the one
                        // that was requested.
                        s.copy(groupId = r.groupId, data = r, groups = groups, loading = false)
                    }
                }
                .onFailure { e ->
                    val text = e.userMessage()
                    if (no != requestNo) return@onFailure
                    // A blank message is stored as null, meaning no error is shown.
                    _state.update { it.copy(loading = false, error = text.ifBlank { null }) }
                }
        }
    }
}
