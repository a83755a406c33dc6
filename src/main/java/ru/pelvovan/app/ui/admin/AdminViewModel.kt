package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService

class AdminViewModel(private val api: ApiService) : ViewModel() {

    private var archiveSeq = 0
    private var cardRequest = 0
    private var firstMonthTicket = 0
    private var membersRequest = 0
    private var priceRequest = 0
    private var recountBusy = false
    private var searchSeq = 0
    private var twinPairsTicket = 0

    private val _state = MutableStateFlow(AdminState())
    val state: StateFlow<AdminState> = _state.asStateFlow()

    /**
     * Kotlin runs this block before the properties declared below it are initialised, so refresh
     * and loadMe must not read them synchronously.
     */
    init {
        refresh()
        loadMe()
    }

    /**
     * Compose snapshot state, so composables that read it recompose when it changes; the two plain
     * sets below trigger no recomposition.
     */
    private var seenFiles by mutableStateOf(emptySet<String>())
    private var markedDifferent: Set<String> = emptySet()
    private var differentInFlight: Set<String> = emptySet()

    // Reloads the access-request queue; on failure the current list is kept.
    fun refreshRequests() {
        viewModelScope.launch {
            runCatching { api.requests().items }
                .onSuccess { items -> _state.update { it.copy(requests = items) } }
        }
    }
}
