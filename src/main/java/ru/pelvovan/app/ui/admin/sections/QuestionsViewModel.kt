/*
 * Admin chats: one QuestionsState flow drives the UI. It is filled by loading the families who
 * wrote, the coach threads, searches and the messages of the open thread. Creation loads both
 * lists. open loads a thread, send posts a reply and reloads that thread, and escalate forwards a
 * family thread to support. Late answers are dropped when the query or the open thread has since
 * changed. sent and message are one-shot flags that the UI clears through sentSeen and
 * clearMessage.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.chatClient
import ru.pelvovan.app.data.remote.chatClients
import ru.pelvovan.app.data.remote.chatStaffReply
import ru.pelvovan.app.data.remote.chatStaffThread
import ru.pelvovan.app.data.remote.chatStaffThreads
import ru.pelvovan.app.data.remote.chatToSupport
import ru.pelvovan.app.data.remote.replyToClient
import ru.pelvovan.app.data.remote.userMessage

/** «Чаты» администратора: семьи, написавшие из кабинета, и переписка с тренерами. */
class QuestionsViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(QuestionsState())
    val state: StateFlow<QuestionsState> = _state.asStateFlow()

    /**
     * Lists start loading as soon as the view model exists.
     */
    init { refresh() }

    fun refresh() {
        // Both requests run in sequence in one coroutine. A failure of the first does not skip the
        // second. Each loading flag ends false either way, and error keeps the last failure.
        viewModelScope.launch {
            runCatching { api.chatClients().items }
                .onSuccess { items -> _state.update { it.copy(clients = items, clientsLoading = false) } }
                .onFailure { e -> _state.update { it.copy(clientsLoading = false, error = e.userMessage()) } }
            runCatching { api.chatStaffThreads().items }
                .onSuccess { items -> _state.update { it.copy(coaches = items, coachesLoading = false) } }
                .onFailure { e -> _state.update { it.copy(coachesLoading = false, error = e.userMessage()) } }
        }
    }

    /** Найти семью по фамилии родителя, телефону или имени ребёнка; пустой запрос — без поиска. */
    fun search(query: String) {
        // Old results are dropped at once, so they never show under a new query.
        _state.update { it.copy(query = query, found = null) }
        // A blank query is stored with no results and sends no request.
        if (query.isBlank()) return
        viewModelScope.launch {
            // The trimmed query is sent. A result is applied only if the query has not changed: an
            // answer for "Ива" arriving after "Иван" was typed is ignored. Failures are applied
            // regardless.
            runCatching { api.clients(query.trim()).items }
                .onSuccess { items -> if (_state.value.query == query) _state.update { it.copy(found = items) } }
                .onFailure { e -> _state.update { it.copy(found = emptyList(), error = e.userMessage()) } }
        }
    }

    fun open(thread: QuestionsThread) {
        // Clears earlier messages and errors, so the previous thread never shows in the new one.
        _state.update { it.copy(open = thread, messages = emptyList(), messagesLoading = true, error = null) }
        load(thread)
    }

    private fun load(thread: QuestionsThread) {
        viewModelScope.launch {
            // The coach flag chooses between the staff-thread and client endpoints. Messages are
            // stored only if the same thread is still open, compared by value.
            runCatching { if (thread.coach) api.chatStaffThread(thread.id).items else api.chatClient(thread.id).items }
                .onSuccess { items -> if (_state.value.open == thread) _state.update { it.copy(messages = items, messagesLoading = false) } }
                .onFailure { e -> _state.update { it.copy(messagesLoading = false, error = e.userMessage()) } }
        }
    }

    fun close() {
        // Leaving a thread also reloads both lists.
        _state.update { it.copy(open = null, messages = emptyList()) }
        refresh()
    }

    fun send(text: String) {
        // Needs an open thread. Blank text and a second send while one is running are ignored.
        val thread = _state.value.open ?: return
        if (text.isBlank() || _state.value.sending) return
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            // The trimmed text is sent. On success sent stays true until sentSeen, and the thread
            // is reloaded.
            runCatching { if (thread.coach) api.chatStaffReply(thread.id, text.trim()) else api.replyToClient(thread.id, text.trim()) }
                .onSuccess { _state.update { it.copy(sending = false, sent = true) }; load(thread) }
                .onFailure { e -> _state.update { it.copy(sending = false, error = e.userMessage()) } }
        }
    }

    fun sentSeen() = _state.update { it.copy(sent = false) }

    /** Передать вопрос открытой семьи в техподдержку. */
    fun escalate() {
        // Only family threads can be escalated. With a coach thread or none open, nothing happens.
        val thread = _state.value.open?.takeIf { !it.coach } ?: return
        viewModelScope.launch {
            // On success the toast message is set and the thread's messages are reloaded.
            runCatching { api.chatToSupport(thread.id) }
                .onSuccess { _state.update { it.copy(message = "Передали в техподдержку") }; load(thread) }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun clearMessage() = _state.update { it.copy(message = null) }
}
