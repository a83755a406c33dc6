/*
 * Holds a group chat screen's state in one StateFlow: the group list, the open chat's feed, and
 * flags for sending, errors and results. Each action first updates the flow, then launches a
 * coroutine on viewModelScope that calls ApiService and merges the result back through update.
 * Opening a chat sets openId before reloadFeed reads it, and a feed result is dropped if openId
 * changed in the meantime. The sent, sentCount and error values stay set until sentSeen,
 * sentToAllSeen or clearError resets them.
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
import ru.pelvovan.app.data.remote.groupChatFeed
import ru.pelvovan.app.data.remote.groupChats
import ru.pelvovan.app.data.remote.removeGroupChatMessage
import ru.pelvovan.app.data.remote.sendGroupChat
import ru.pelvovan.app.data.remote.userMessage

class GroupChatViewModel(
    private val api: ApiService,
    private val mine: Boolean = false,
) : ViewModel() {

    private val _state = MutableStateFlow(GroupChatState())
    val state: StateFlow<GroupChatState> = _state.asStateFlow()

    /** Загрузить список чатов групп. */
    fun loadGroups() {
        viewModelScope.launch {
            // The mine flag is passed on every list load; a failure keeps the old groups list.
            runCatching { api.groupChats(mine) }
                .onSuccess { r -> _state.update { it.copy(groups = r.items, groupsLoaded = true, groupsError = null) } }
                .onFailure {
                    val msg = it.userMessage()
                    // Both outcomes set groupsLoaded so loading can end; a blank message becomes a
                    // fixed fallback text.
                    _state.update { s -> s.copy(groupsLoaded = true, groupsError = msg.ifBlank { "Чаты групп не загрузились" }) }
                }
        }
    }

    /** Открыть конкретный чат. */
    fun open(groupId: String) {
        _state.update {
            // The previous chat's group and messages are cleared so they are not shown while the
            // new feed loads.
            it.copy(openId = groupId, openGroup = null, messages = emptyList(), loading = true, feedError = null)
        }
        reloadFeed()
    }

    /** Выйти из открытого чата (в список чатов). */
    fun close() {
        _state.update { it.copy(openId = null, openGroup = null, messages = emptyList()) }
        loadGroups()
    }

    /** Подтянуть ленту открытого чата. */
    fun reloadFeed(background: Boolean = false) {
        // Without an open chat there is nothing to fetch; the id is captured here so the result
        // can be checked against openId later.
        val id = _state.value.openId ?: return
        viewModelScope.launch {
            runCatching { api.groupChatFeed(id, background) }
                .onSuccess { r ->
                    // Если успели уйти из чата, не вливаем чужую ленту.
                    if (_state.value.openId != id) return@onSuccess
                    _state.update {
                        it.copy(openGroup = r.group, messages = r.items, loading = false, feedError = null)
                    }
                }
                .onFailure { e ->
                    if (_state.value.openId != id) return@onFailure
                    // A blank message gives a null feedError, so loading ends without an error
                    // text.
                    val msg = e.userMessage().ifBlank { null }
                    _state.update { it.copy(loading = false, feedError = msg) }
                }
        }
    }

    /** Отправить сообщение в открытый чат. */
    fun send(text: String) {
        val id = _state.value.openId ?: return
        val body = text.trim()
        // Whitespace-only text is ignored, and the sending flag blocks a second send while one is
        // in flight.
        if (body.isEmpty() || _state.value.sending) return
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            // The id was captured before launch, so the message goes to the chat that was open
            // when send was called.
            runCatching { api.sendGroupChat(id, body) }
                .onSuccess {
                    _state.update { it.copy(sending = false, sent = true) }
                    // After a successful send the feed is reloaded to show the new message.
                    reloadFeed()
                }
                .onFailure { e ->
                    val msg = e.userMessage()
                    _state.update { it.copy(sending = false, error = msg) }
                }
        }
    }

    fun sentSeen() {
        _state.update { it.copy(sent = false) }
    }

    /**
     * Отправить одно сообщение во все чаты разом (рассылка). Идёт по каждой
     * группе отдельно; считаем сколько ушло, чтобы показать итог. Ошибка одной
     * группы не прерывает рассылку, показываем первую из ошибок.
     */
    fun sendToAll(text: String) {
        val body = text.trim()
        val list = _state.value.groups
        if (body.isEmpty() || list.isEmpty() || _state.value.sending) return
        _state.update { it.copy(sending = true, sentCount = null, error = null) }
        viewModelScope.launch {
            var ok = 0
            var firstError: String? = null
            // Groups from the captured list are sent to one after another; with three groups where
            // the second fails, ok ends at 2 and error holds that second failure's message.
            list.forEach { c ->
                runCatching { api.sendGroupChat(c.groupId, body) }
                    .onSuccess { ok += 1 }
                    .onFailure { e -> if (firstError == null) firstError = e.userMessage() }
            }
            _state.update { it.copy(sending = false, sentCount = ok, error = firstError) }
            // The group list is reloaded after the broadcast ends.
            loadGroups()
        }
    }

    fun sentToAllSeen() {
        _state.update { it.copy(sentCount = null) }
    }

    /** Удалить сообщение и перечитать ленту. */
    fun remove(messageId: String) {
        val id = _state.value.openId ?: return
        viewModelScope.launch {
            runCatching { api.removeGroupChatMessage(id, messageId) }
                .onSuccess { reloadFeed() }
                .onFailure { e ->
                    val msg = e.userMessage()
                    // Delete failures go to the shared error field, not feedError.
                    _state.update { it.copy(error = msg) }
                }
        }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }
}
