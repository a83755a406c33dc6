/*
 * Holds the coaches' shared chat as one TeamRoom state. load fetches all messages, send posts one
 * message and then reloads, and clear deletes the chat on the server and empties the local list.
 * Every failure goes into error through userMessage. Only a failed load sets failed, so a failed
 * send or clear keeps the current messages on screen.
 */
package ru.pelvovan.app.ui.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.ChatTeamMessage
import ru.pelvovan.app.data.remote.chatTeam
import ru.pelvovan.app.data.remote.chatTeamClear
import ru.pelvovan.app.data.remote.chatTeamSend
import ru.pelvovan.app.data.remote.userMessage

/** Общий чат тренеров: сообщения и [firstFresh] — первое новое (-1, если новых нет). */
data class TeamRoom(
    val messages: List<ChatTeamMessage> = emptyList(),
    val firstFresh: Int = -1,
    val loading: Boolean = false,
    val sending: Boolean = false,
    val sent: Boolean = false,
    val failed: Boolean = false,
    val error: String? = null,
    val cleared: Boolean = false,
)

/** Общий чат тренеров для тех, у кого нет своей модели тренера. */
class TeamRoomViewModel(private val api: ApiService) : ViewModel() {
    private val _room = MutableStateFlow(TeamRoom())
    val room: StateFlow<TeamRoom> = _room.asStateFlow()

    fun load() {
        // failed and error are reset before each attempt, so a retry starts clean. firstFresh is
        // left as it is.
        _room.update { it.copy(loading = true, failed = false, error = null) }
        viewModelScope.launch {
            runCatching { api.chatTeam().items }
                .onSuccess { items -> _room.update { it.copy(loading = false, messages = items) } }
                .onFailure { e -> _room.update { it.copy(loading = false, failed = true, error = userMessage(e)) } }
        }
    }

    fun send(text: String) {
        // Blank text is ignored, and so is a second send while one is running. The text is trimmed
        // before sending.
        if (text.isBlank() || _room.value.sending) return
        _room.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            runCatching { api.chatTeamSend(text.trim()) }
                .onSuccess { _room.update { it.copy(sending = false, sent = true) }; load() }
                .onFailure { e -> _room.update { it.copy(sending = false, error = userMessage(e)) } }
        }
    }

    fun sentSeen() = _room.update { it.copy(sent = false) }

    fun clear() {
        viewModelScope.launch {
            // On success the list is emptied locally without a reload, firstFresh goes back to -1
            // and cleared is set. Nothing blocks repeated taps here.
            runCatching { api.chatTeamClear() }
                .onSuccess { _room.update { it.copy(messages = emptyList(), firstFresh = -1, cleared = true) } }
                .onFailure { e -> _room.update { it.copy(error = userMessage(e)) } }
        }
    }
}
