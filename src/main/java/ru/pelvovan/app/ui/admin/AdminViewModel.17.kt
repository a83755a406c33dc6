package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.EditGroupRequest
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.LaneShareAnswer
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(AdminState())

    /** Самая поздняя загрузка версии группы побеждает. */
    private var membersRequest = 0

    fun openGroup(group: Group) {
        // Each open or close bumps this token. A response applies only if no newer openGroup or
        // closeGroup ran since, so a slow load never overwrites a later group.
        membersRequest++
        val req = membersRequest
        // Clears the previous group's sessions so they never show while the new group loads.
        _state.update {
            it.copy(
                openGroup = group,
                sessionSummaries = emptyList(),
                loading = true,
                sessionsFailed = false,
            )
        }
        viewModelScope.launch {
            runCatching {
                // Both requests run in sequence under one runCatching. If either fails, no
                // summaries are shown, even when the detail loaded.
                val detail = api.group(group.id)
                detail to api.groupSessions(group.id).sessions
            }.onSuccess { (detail, summaries) ->
                if (membersRequest != req) return@onSuccess
                _state.update {
                    it.copy(
                        loading = false,
                        openGroup = detail,
                        error = null,
                        sessionSummaries = summaries,
                    )
                }
            }.onFailure { e ->
                if (membersRequest != req) return@onFailure
                // On failure the card keeps the group that was passed in, so it stays open with an
                // error rather than closing.
                _state.update {
                    it.copy(
                        loading = false,
                        error = e.userMessage(),
                        openGroup = group,
                    )
                }
            }
        }
    }

    /** Подтягиваем свежую группу; если её нет в ответе, оставляем прежнюю. */
    private suspend fun reloadOpenGroup(groupId: String) {
        // A failed reload is ignored and the current list and card stay as they were.
        runCatching { api.groups().items }.onSuccess { refreshed ->
            _state.update { st ->
                st.copy(
                    groups = refreshed,
                    openGroup = refreshed.find { it.id == groupId } ?: st.openGroup,
                )
            }
        }
    }

    fun closeGroup() {
        // Bumping the token discards any load still in flight for the closed group.
        membersRequest++
        _state.update {
            it.copy(
                openGroup = null,
                openSlot = null,
                sessionSummaries = emptyList(),
                loading = false,
                sessionsFailed = false,
                // Продажа из карточки остаётся открытой, прочие закрываются вместе с группой.
                overlap = it.overlap?.takeIf { ask -> ask.fromCard },
            )
        }
    }

    /**
     * Правит поля открытой группы. Пустое название и пустой список лет
     * передаются как null.
     */
    fun editGroup(name: String?, coachId: String?, capacity: Int?, years: List<Int>?) {
        // Captured before launch, so the edit targets this group even if another is opened
        // meanwhile.
        val g = _state.value.openGroup ?: return
        viewModelScope.launch {
            runCatching {
                api.editGroup(
                    g.id,
                    EditGroupRequest(
                        title = name?.trim()?.takeIf { it.isNotBlank() },
                        coachId = coachId,
                        capacity = capacity,
                        groupDays = years?.takeIf { it.isNotEmpty() },
                    ),
                )
            }.onSuccess {
                _state.update { it.copy(notice = "Группа изменена") }
                reloadOpenGroup(g.id)
                refresh()
            }.onFailure { e ->
                _state.update { it.copy(error = e.userMessage()) }
            }
        }
    }

    /** Задаёт дорожки открытой группе; без открытой группы ничего не делает. */
    fun setLanes(lanes: Int, share: List<LaneShareAnswer>? = null) {
        val g = _state.value.openGroup ?: return
        setLanesFor(g, lanes, share)
    }

}
