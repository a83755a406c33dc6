package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel : ViewModel() {

    private val api: ApiService = ApiClient.get()
    private val _state = MutableStateFlow(AdminState())

    fun setCapacityFor(group: Group, capacity: Int) {
        viewModelScope.launch {
            // Any exception from the request becomes the state's error message instead of escaping
            // the coroutine.
            runCatching { api.setGroupCapacity(group.id, capacity) }
                .onSuccess { r ->
                    _state.update {
                        // When the group already holds more than the new capacity, the notice says
                        // nobody is removed; otherwise it reports the free places.
                        it.copy(copyNotice = if (r.over > 0)
                            "Наполняемость ${r.capacity}. В группе уже ${r.enrolled} — никого не снимаем, новых не возьмём, пока не освободится место"
                            else "Наполняемость ${r.capacity}: свободных мест ${r.free}")
                    }
                    // Если наполняемость сменили в открытой группе — сразу перезагружаем её,
                    // не дожидаясь полной перезагрузки.
                    if (_state.value.openGroup?.id == group.id) reloadOpenGroup(group.id)
                    // Runs after every successful change, whether or not the group is open.
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

}
