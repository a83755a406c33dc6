package ru.pelvovan.app.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.StaffMember
import ru.pelvovan.app.data.remote.userMessage

/**
 * Экран списка сотрудников. Список кэшируется в рамках ViewModel.
 *
 * [load]: если карточки уже есть и [force] == false — повторный сетевой запрос не шлём.
 * [force] == true — принудительное обновление.
 */
class StaffListViewModel(private val api: ApiService) : ViewModel() {

    var items by mutableStateOf<List<StaffMember>?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun load(force: Boolean = false) {
        // items stays null until a request succeeds, so a failed load is retried on the next call.
        if (items != null && !force) return
        viewModelScope.launch {
            // A failure sets only error, so a previously loaded list stays on screen.
            runCatching { api.staff() }
                .onSuccess { items = it.items; error = null }
                .onFailure { e -> error = e.userMessage() }
        }
    }
}
