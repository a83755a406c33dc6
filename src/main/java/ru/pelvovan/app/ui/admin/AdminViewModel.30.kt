package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.TwinCandidate
import ru.pelvovan.app.data.remote.twinCheck
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel : ViewModel() {
    private val api: ApiService = RetrofitClient.api

    private val _state = MutableStateFlow(AdminState())
    val state: StateFlow<AdminState> = _state.asStateFlow()

    private fun loadGroups(year: Int?) {
        // The loading flag is set only when a form is open; with no form this update changes
        // nothing.
        _state.update {
            it.copy(form = it.form?.copy(groupsLoading = true))
        }
        viewModelScope.launch {
            runCatching {
                // Keep groups unless they are explicitly marked as not fitting.
                api.groups(year = year, adultsOnly = 1).items.filter { g -> g.fits != false }
            }.onSuccess { items ->
                _state.update { it.copy(form = it.form?.copy(groups = items, groupsLoading = false)) }
            }.onFailure { e ->
                _state.update {
                    // On failure the earlier groups are kept, loading ends and the error text is
                    // shown.
                    it.copy(
                        form = it.form?.copy(groupsLoading = false),
                        message = e.userMessage(),
                    )
                }
            }
        }
    }

    fun saveClient(twin: String? = null) {
        val form = _state.value.form
        // Nothing is sent without an open form that passes canSave; the form is read once here and
        // that snapshot is what gets saved.
        if (form == null || !form.canSave) return
        _state.update { it.copy(form = form.copy(saving = true)) }
        viewModelScope.launch {
            saveClientRequest(twin, form)
        }
    }

    /**
     * Any failure, including a year that is not a number, gives an empty list, so a failed check
     * counts as finding no twin candidates.
     */
    private suspend fun clientTwins(form: NewClientForm): List<TwinCandidate> = runCatching {
        api.twinCheck(
            form.childLast,
            form.childFirst,
            form.year.toInt(),
            phoneForServer(form.phone),
        )
    }.getOrDefault(emptyList())

    fun closeClientTwins() {
        // With no form the state is returned as it is.
        _state.update { s ->
            val f = s.form ?: return@update s
            s.copy(form = f.copy(twinCheck = null))
        }
    }

    fun setQuery(query: String) {
        _state.update { it.copy(query = query) }
    }
}
