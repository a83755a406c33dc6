package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.purgeGroup
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(
    private val api: ApiService,
): ViewModel() {

    private val _state = MutableStateFlow(AdminState())

    fun purgeGroupForever() {
        // Captured before launching so the success notice can still name the group after openGroup
        // is cleared. Does nothing when no group is open.
        val group = _state.value.openGroup ?: return
        viewModelScope.launch {
            runCatching { api.purgeGroup(group.id) }.fold(
                onSuccess = { r ->
                    _state.update {
                        it.copy(openGroup = null, selectedIds = emptyList(),
                            notice = if (r.members > 0)
                                "Группа удалена, выписано ${plural(r.members, "ребёнок", "ребёнка", "детей")}"
                            else "Группа «${group.name}» удалена")
                    }
                    refresh()
                },
                onFailure = { e ->
                    _state.update {
                        // On failure the group stays open and selected ids are kept, so the purge
                        // can be retried.
                        it.copy(actionError = e.userMessage())
                    }
                },
            )
        }
    }

    // ----- Архив заявок -----
    fun openArchive() {
        // Opening always starts on the approved status and reloads, whatever status was shown
        // before.
        _state.update { it.copy(archiveMode = true, archiveStatus = "approved") }
        loadArchive()
    }

    fun closeArchive() {
        _state.update {
            it.copy(
                archiveMode = false, archiveStatus = "pending",
            )
        }
    }

    fun setArchiveQuery(query: String) = _state.update { it.copy(archiveQuery = query) }
    fun searchArchive() { loadArchive() }

    /** Статус «pending» закрывает архив; любой другой открывает архив с этим статусом. */
    fun setQueueStatus(status: String) {
        if (status == "pending") {
            closeArchive()
            return
        }
        // Read before the update below, which forces archiveMode to true; reading it afterwards
        // would never trigger the first load.
        val wasArchive = _state.value.archiveMode
        _state.update { it.copy(
            archiveMode = true,
            archiveStatus = status,
        ) }
        // Список грузим, если архив только что открыт или прошлая загрузка не удалась.
        if (!wasArchive || _state.value.archiveFailed) {
            loadArchive()
        }
    }

    fun setQueueKind(kind: String) = _state.update { it.copy(queueKind = kind) }

    fun setQueueQuery(query: String) = _state.update { it.copy(queueQuery = query) }
}
