/*
 * Keeps the owner's analytics screen state in one StateFlow and refreshes it from ApiService.
 * select and shiftMonth change the chosen part or month and then call load. load reads a snapshot
 * of the state, cancels any load still running and fetches only that part's reports. Results,
 * errors and the loading flag are written back into the same state.
 */
package ru.pelvovan.app.ui.owner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.analyticsClub
import ru.pelvovan.app.data.remote.analyticsCoaches
import ru.pelvovan.app.data.remote.analyticsMix
import ru.pelvovan.app.data.remote.analyticsMoney
import ru.pelvovan.app.data.remote.analyticsToday
import ru.pelvovan.app.data.remote.analyticsUsage
import ru.pelvovan.app.data.remote.userMessage

class OwnerAnalyticsViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(AnalyticsState())
    val state: StateFlow<AnalyticsState> = _state.asStateFlow()

    /**
     * The load in flight, kept so each new load can cancel the previous one before a stale
     * response lands.
     */
    private var loadJob: Job? = null

    fun select(part: AnalyticsPart) {
        _state.update { it.copy(part = part, error = null) }
        load()
    }

    fun shiftMonth(delta: Int) {
        // today() is cut to its first seven characters to give the current month. A null month in
        // state stands for this month, so the first shift starts from it.
        val currentMonth = today().take(7)
        val next = addMonths(_state.value.month ?: currentMonth, delta)
        // Months are compared as strings. A shift that lands after the current month is dropped
        // without loading.
        if (next > currentMonth) return
        _state.update { it.copy(month = next) }
        load()
    }

    fun load() {
        // The snapshot is taken before the loading update, so the request uses the part and month
        // set just before this call.
        val s = _state.value
        _state.update { it.copy(loading = true, error = null) }
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                // Today ignores the month; the other parts pass s.month, which may be null.
                when (s.part) {
                    AnalyticsPart.Today -> {
                        val today = api.analyticsToday()
                        // Usage is optional: a failed or not-ready report is shown as absent
                        val usage = runCatching { api.analyticsUsage() }.getOrNull()?.takeIf { it.ready }
                        // Checked after the optional call so a superseded load writes nothing.
                        ensureActive()
                        _state.update { it.copy(today = today, usage = usage) }
                    }
                    AnalyticsPart.Money -> _state.update {
                        it.copy(money = api.analyticsMoney(s.month))
                    }
                    AnalyticsPart.Club -> {
                        val club = api.analyticsClub(s.month)
                        // Mix is optional: a failure leaves it empty
                        val mix = runCatching { api.analyticsMix(s.month) }.getOrNull()
                        ensureActive()
                        _state.update { it.copy(club = club, mix = mix) }
                    }
                    AnalyticsPart.Coaches -> _state.update {
                        it.copy(coaches = api.analyticsCoaches(s.month))
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not reported as an error.
                throw e
            } catch (e: Throwable) {
                val message = e.userMessage()
                _state.update {
                    it.copy(error = message.ifBlank { "Аналитика не загрузилась" })
                }
            }
            // Runs after success and failure alike; a cancelled load leaves the flag to its successor.
            _state.update { it.copy(loading = false) }
        }
    }
}
