/*
 * Keeps the user's own support conversation in one state flow. open starts a loop that reloads the
 * feed every POLL_MILLIS until close. ask uploads the attachments, posts the question and reloads
 * the feed. openFile fetches one file's bytes for the viewer. Every result of a load or send goes
 * through _state.update, so the screen only observes state. The sent and sendFailedWithFile flags
 * stay set until the screen calls sentSeen or failureSeen.
 */
package ru.pelvovan.app.ui.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.data.remote.supportAsk
import ru.pelvovan.app.data.remote.supportChat
import ru.pelvovan.app.data.remote.userMessage

/** Своя переписка с техподдержкой: лента, статус обращения, отправка, файл на просмотре. */
data class OwnSupportState(
    val loading: Boolean = false,
    val feed: List<ChatMessage> = emptyList(),
    val error: String? = null,
    val statusWords: String? = null,
    val statusAt: String? = null,
    val sending: Boolean = false,
    val sent: Boolean = false,
    val sendFailedWithFile: Boolean = false,
    val viewing: ViewedFile? = null,
)

/** Переписка пользователя с техподдержкой; пока экран открыт, лента перечитывается. */
class OwnSupportViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(OwnSupportState())
    val state: StateFlow<OwnSupportState> = _state.asStateFlow()
    private var polling: Job? = null

    /** Экран открыт: загрузить ленту и перечитывать её, пока не [close]. */
    fun open() {
        // Cancelling first stops a repeated open from starting a second loop. The loop runs until
        // close, or until viewModelScope ends.
        polling?.cancel()
        polling = viewModelScope.launch {
            while (true) {
                load()
                // The pause starts only after each load has finished, so the real period between
                // requests is the load time plus 15 seconds.
                delay(POLL_MILLIS)
            }
        }
    }

    fun close() {
        polling?.cancel()
        polling = null
    }

    fun refresh() {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        _state.update { it.copy(loading = true) }
        runCatching { api.supportChat() }
            .onSuccess { page ->
                _state.update {
                    // A successful load also clears any earlier error. It turns the status code
                    // and the taker's name into one phrase through statusWords.
                    it.copy(
                        loading = false, error = null, feed = page.items,
                        statusWords = statusWords(page.status, page.takenByName), statusAt = page.statusAt,
                    )
                }
            }
            .onFailure { e -> _state.update { it.copy(loading = false, error = userMessage(e)) } }
    }

    /** Отправить вопрос: сначала файлы, потом текст со ссылками на них. */
    fun ask(text: String, files: List<PickedFile>) {
        // A second tap while a send is running is ignored, and so is a message with neither text
        // nor files. Blank text with files still goes out.
        if (_state.value.sending || (text.isBlank() && files.isEmpty())) return
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            runCatching {
                // Uploads run one after another in list order. If any upload throws, supportAsk is
                // never called and the failure branch reports it, noting whether files were
                // attached.
                val ids = files.map { api.uploadFile(it, "support").id }
                api.supportAsk(text.trim(), ids)
            }.onSuccess {
                _state.update { it.copy(sending = false, sent = true) }
                // The feed reloads at once, so the new question appears without waiting for the
                // next poll.
                load()
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        sending = false,
                        error = sendFailedWords(userMessage(e), files.isNotEmpty()),
                        sendFailedWithFile = files.isNotEmpty(),
                    )
                }
            }
        }
    }

    fun sentSeen() = _state.update { it.copy(sent = false) }

    fun failureSeen() = _state.update { it.copy(sendFailedWithFile = false) }

    fun openFile(id: String) {
        // This instance is compared by identity below. If the user closes the viewer or opens
        // another file before the bytes arrive, the result is dropped. Example: open A, then B;
        // when A's reply arrives, viewing holds B's object, so the state stays unchanged.
        val opened = ViewedFile(id, "Файл", loading = true)
        _state.update { it.copy(viewing = opened) }
        viewModelScope.launch {
            runCatching { api.fileBytes(id) }
                .onSuccess { (bytes, mime) ->
                    _state.update { if (it.viewing !== opened) it else it.copy(viewing = opened.copy(loading = false, bytes = bytes, mime = mime)) }
                }
                .onFailure { e -> _state.update { if (it.viewing !== opened) it else it.copy(viewing = null, error = userMessage(e)) } }
        }
    }

    fun closeFile() = _state.update { it.copy(viewing = null) }

    /**
     * statusWords maps the server status code to a phrase. For "taken", the taker's name is
     * appended after a colon only when it is non-blank. Any other code, including null, gives
     * null.
     */
    private companion object {
        const val POLL_MILLIS = 15_000L

        /** Статус обращения словами; null — обращений ещё не было. */
        fun statusWords(status: String?, by: String?): String? = when (status) {
            "new" -> "Вопрос передан в техподдержку"
            "taken" -> "Взято в работу" + (by?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "")
            "answered" -> "Техподдержка ответила"
            "done" -> "Вопрос решён"
            else -> null
        }
    }
}
