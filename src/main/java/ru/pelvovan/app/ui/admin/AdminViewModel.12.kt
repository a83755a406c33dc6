package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.TwinPair
import ru.pelvovan.app.data.remote.twinsDifferent
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel : ViewModel() {

    private val api: ApiService = ApiFactory.create()

    private val _state = MutableStateFlow(AdminState())

    /** Ключи пар, отмеченных как «это разные дети». */
    private var markedDifferent = setOf<String>()

    /** Ключи пар, для которых запрос уже отправлен. */
    private var differentInFlight = setOf<String>()

    /** Отмечает пару как разных детей и убирает её из списка двойников. */
    fun markTwinsDifferent(pair: TwinPair) {
        // A second tap on the same pair while its request is pending does nothing, so only one
        // request goes out per pair.
        if (pair.key in differentInFlight) return
        differentInFlight = differentInFlight + pair.key
        viewModelScope.launch {
            runCatching { twinsDifferent(api, pair.a.athleteId, pair.b.athleteId) }
                .onSuccess {
                    markedDifferent = markedDifferent + pair.key
                    // A null pair list stays null; only the matching key is dropped.
                    _state.update { s ->
                        s.copy(
                            twinPairs = s.twinPairs?.filterNot { it.key == pair.key },
                            message = "Запомнили: это разные дети",
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
            // Runs after success and after failure, so a failed pair can be sent again and a
            // succeeded one is already gone from the list.
            differentInFlight = differentInFlight - pair.key
        }
    }

    /** Открывает пустую форму новой группы и грузит список тренеров. */
    fun openNewGroup() {
        _state.update { it.copy(newGroupForm = NewGroupForm()) }
        loadCoaches()
    }
}
