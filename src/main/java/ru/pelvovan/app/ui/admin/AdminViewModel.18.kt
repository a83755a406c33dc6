package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.LaneShareAnswer
import ru.pelvovan.app.data.remote.lanesShortAsk
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(AdminState())
    val state: StateFlow<AdminState> = _state

    /** Перестановить дорожки группы. Сервер двигает чужие; если дорожек не хватает — просит ответ. */
    fun setLanesFor(group: Group, lanes: Int, share: List<LaneShareAnswer>? = null) {
        // The pending question is cleared first, so it is not shown while the request runs and a
        // second answer to it is ignored.
        _state.update { it.copy(lanesAsk = null, lanesAskGroup = null) }
        viewModelScope.launch {
            runCatching { api.setGroupLanes(group.id, lanes, share) }.fold({ res ->
                val moved = res.lanesMoved.joinToString(", ") { "${it.`when`} → ${laneWord(it.to, lanes)}" }
                val shifted = res.shifted.joinToString(", ") { "«${it.group}» ${it.`when`} → ${laneWord(it.to, it.span)}" }
                val shared = res.lanesShared.joinToString("; ") { "${it.`when`} — ${it.lanes.joinToString(", ")}-ю с ${it.groups.joinToString(" и ") { "«$it»" }}" }
                _state.update { s ->
                    s.copy(info = "Группа занимает дорожек: $lanes" +
                        (if (moved.isNotEmpty()) ". Переставлены: $moved" else "") +
                        (if (shifted.isNotEmpty()) ". Сдвинуты: $shifted" else "") +
                        (if (shared.isNotEmpty()) ". Делит дорожку: $shared" else ""))
                }
                // если открыта эта группа — перезагрузить её; затем обновить таблицу
                if (_state.value.openGroup?.id == group.id) reloadOpenGroup(group.id)
                refresh()
            }, { e ->
                val ask = if (share == null) lanesShortAsk(e) else null
                if (ask != null) _state.update { it.copy(lanesAsk = ask, lanesAskGroup = group) }
                else _state.update { it.copy(error = userMessage(e)) }
            })
        }
    }

    /** Ответ на запрос короткой дорожки по общему списку. null — перенос сорвать. */
    fun answerLanesShare(share: List<LaneShareAnswer>?) {
        // An answer with no pending question is ignored.
        val ask = _state.value.lanesAsk ?: return
        val group = _state.value.lanesAskGroup
        // A null answer cancels the move; without the stored group no retry is possible, so the
        // question is dropped too.
        if (share == null || group == null) _state.update { it.copy(lanesAsk = null, lanesAskGroup = null) }
        else setLanesFor(group, ask.lanes, share)
    }

    fun setCapacity(capacity: Int) {
        // Does nothing when no group is open.
        val g = _state.value.openGroup ?: return
        setCapacityFor(g, capacity)
    }

}
