package ru.pelvovan.app.ui.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SupportThread
import ru.pelvovan.app.data.remote.SupportThreadStatus
import ru.pelvovan.app.data.remote.SupportWriteRequest
import ru.pelvovan.app.data.remote.supportForward
import ru.pelvovan.app.data.remote.supportRecipients
import ru.pelvovan.app.data.remote.supportSetStatus
import ru.pelvovan.app.data.remote.supportThread
import ru.pelvovan.app.data.remote.supportThreads
import ru.pelvovan.app.data.remote.supportWaiting
import ru.pelvovan.app.data.remote.supportWrite
import ru.pelvovan.app.data.remote.userMessage

/**
 * Экран поддержки: список обращений, открытый поток, рассылка и просмотр вложений.
 */
class SupportViewModel(internal val api: ApiService) : ViewModel() {
    internal val _state = MutableStateFlow(SupportState())
    val state: StateFlow<SupportState> = _state.asStateFlow()

    init {
        // The thread list is loaded as soon as the model is created.
        refresh()
    }

    /** Подгрузить разбивку получателей для рассылки. */
    fun loadRecipients() {
        // Clears any earlier write result, so a stale error or done flag isn't shown when the
        // write screen reopens.
        _state.update { it.copy(writeError = null, writeDone = false) }
        viewModelScope.launch {
            runCatching { api.supportRecipients() }
                .onSuccess { r -> _state.update { it.copy(recipients = r) } }
                .onFailure { _state.update { st -> st.copy(writeError = it.userMessage()) } }
        }
    }

    /**
     * Рассылка поддержки выбранной аудитории. Подтверждение — в [message],
     * ошибка — в writeError.
     */
    fun write(to: String, userId: String?, text: String) {
        // Blocks double submit while a send is in flight. Blank text is never sent, and the text
        // is trimmed before sending.
        if (_state.value.writing || text.isBlank()) return
        _state.update { it.copy(writing = true, writeError = null) }
        viewModelScope.launch {
            runCatching { api.supportWrite(SupportWriteRequest(to, userId, text.trim())) }
                .onSuccess {
                    // A named recipient wins; otherwise the count is shown, e.g. sent = 12 gives
                    // "Отправлено: 12 чел.".
                    val label = it.name?.let { n -> "Отправлено: $n" }
                        ?: "Отправлено: ${it.sent} чел."
                    _state.update {
                        s -> s.copy(writing = false, message = label, writeDone = true)
                    }
                    // обновить список обращений
                    refresh()
                }
                .onFailure { _state.update { st -> st.copy(writing = false, writeError = it.userMessage()) } }
        }
    }

    /** Закрыть экран рассылки: сбросить итог и ошибку. */
    fun writeClosed() { _state.update { it.copy(writeError = null, writeDone = false) } }

    fun enter() {
        // выйти из открытого потока к списку и перечитать его
        _state.update { it.copy(open = null, compose = emptyList(), client = null, threadError = null) }
        refresh()
    }

    /** Перезагрузить список + счётчик ждущих (дёрнуть после отправки/закрытия). */
    fun refresh() {
        // An old error is cleared up front, so a retry doesn't show a stale error while loading.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // пул обращений
            runCatching { api.supportThreads() }
                .onSuccess {
                    _state.update { s ->
                        s.copy(
                            loading = false,
                            threads = it.items,
                            waitingCount = it.waitingTotal,
                        )
                    }
                }.onFailure {
                    _state.update { s -> s.copy(loading = false, error = it.userMessage()) }
                }
        }
    }

    /** Обновить счётчик ждущих. */
    fun loadWaiting() {
        viewModelScope.launch {
            // A failure is ignored and the previous waitingCount is kept.
            runCatching { api.supportWaiting().count }
                .onSuccess { n -> _state.update { it.copy(waitingCount = n) } }
        }
    }

    /** Открыть поток по строке списка: сразу рамка и статус-бар (статус/исполнитель/
     *  время уже в строке), а переписка + данные клиента догружаются в фоне.
     *  Поток опознаётся по [SupportThread.clientId]. */
    fun openThread(thread: SupportThread) {
        // The status bar is seeded from the list row so it shows at once. page.thread replaces it
        // later only when the server sends one.
        _state.update {
            it.copy(
                open = thread,
                compose = emptyList(),
                client = null,
                threadStatus = SupportThreadStatus(thread.status, thread.statusAt, thread.takenByName),
                threadLoading = true,
                threadError = null,
            )
        }
        // Applied only while the same clientId is still open. Otherwise a slow answer for a thread
        // the user already left would overwrite the chat opened after it.
        viewModelScope.launch {
            runCatching { api.supportThread(thread.clientId) }
                .onSuccess { page ->
                    // применяем, только если этот же поток всё ещё открыт
                    _state.update { st ->
                        if (st.open?.clientId != thread.clientId) st
                        else st.copy(
                            threadLoading = false,
                            compose = page.items,
                            client = page.client,
                            threadStatus = page.thread ?: st.threadStatus,
                        )
                    }
                }
                .onFailure { err ->
                    _state.update { st ->
                        if (st.open?.clientId != thread.clientId) st
                        else st.copy(threadLoading = false, threadError = err.userMessage())
                    }
                }
        }
    }

    /** Открыть чат клиента по clientId: найти в уже загруженном списке →
     *  полноценная строка (есть статус/имя), иначе собрать минимальную, а
     *  переписка всё равно подтянется при открытии. */
    fun openThreadOf(clientId: String, name: String?, guest: Boolean) {
        // A row from the loaded list carries status and taken-by data; the fallback row below has
        // none until the thread page arrives.
        val known = _state.value.threads.firstOrNull { it.clientId == clientId }
        if (known != null) return openThread(known)
        // A blank name becomes null, and a non-guest gets guest = null and kind = null rather than
        // false or a value.
        openThread(
            SupportThread(
                clientId = clientId,
                name = name?.takeIf { it.isNotBlank() },
                guest = if (guest) true else null,
                kind = if (guest) "guest" else null,
            )
        )
    }

    /** Перечитать открытый поток после действия: свежая переписка + подтверждённый
     *  сервером статус. Результат применяется по [clientId], чтобы поздний ответ
     *  не перезаписал другой (открытый между тем) чат; ошибка идёт в [message]. */
    internal fun reloadThread(clientId: String) {
        // Unlike openThread, a failure here is reported even if another thread is open by then,
        // and threadLoading is never touched.
        viewModelScope.launch {
            runCatching { api.supportThread(clientId) }
                .onSuccess { page ->
                    _state.update { st ->
                        if (st.open?.clientId != clientId) st
                        else st.copy(
                            compose = page.items,
                            client = page.client ?: st.client,
                            threadStatus = page.thread ?: st.threadStatus,
                        )
                    }
                }
                .onFailure { err ->
                    _state.update { st -> st.copy(message = err.userMessage()) }
                }
        }
    }

    /** Вернуться к списку: сбросить поток (на следующий вход — свежая загрузка), перечитать пул. */
    fun closeThread() {
        // threadStatus is cleared here as well, so the next openThread starts from the row's
        // status alone.
        _state.update {
            it.copy(open = null, compose = emptyList(), client = null, threadStatus = null, threadError = null)
        }
        refresh()   // сам поднимет loading
    }

    /**
     * Назначить открытому обращению статус. Подтверждение — в [message], затем
     * поток и список перечитываются. Повтор в полёте блокирует statusBusy.
     */
    fun setStatus(status: String) {
        // With no open thread this is a no-op; the clientId is captured now, so later state
        // changes don't redirect the request.
        val open = _state.value.open ?: return
        if (_state.value.statusBusy || _state.value.sending) return
        _state.update { it.copy(statusBusy = true) }
        viewModelScope.launch {
            runCatching { api.supportSetStatus(open.clientId, status) }
                .onSuccess {
                    // The label uses the status the server confirmed, falling back to the
                    // requested one when the response carries none.
                    val label = supportStatusSetWords(it.status ?: status)
                    _state.update { s -> s.copy(statusBusy = false, message = label) }
                    // перечитать поток с новым статусом, затем список
                    reloadThread(open.clientId)
                    refresh()
                }
                .onFailure { _state.update { s -> s.copy(statusBusy = false, message = it.userMessage()) } }
        }
    }

    /**
     * Передать открытое обращение администратору. При успехе статус потока
     * отмечается как «done», поток и список перечитываются.
     */
    fun forward() {
        val open = _state.value.open ?: return
        // statusBusy and sending exclude each other, so a status change and a reply are never in
        // flight together for one thread.
        if (_state.value.statusBusy || _state.value.sending) return
        _state.update { it.copy(statusBusy = true) }
        viewModelScope.launch {
            runCatching { api.supportForward(open.clientId) }
                .onSuccess {
                    // Marks "done" only if the forwarded thread is still the open one and already
                    // had a known status. The reload below then brings the server's own status.
                    _state.update { s ->
                        s.copy(
                            statusBusy = false,
                            threadStatus = s.threadStatus?.let { ts ->
                                if (s.open?.clientId == open.clientId && ts.status != null) ts.copy(status = "done")
                                else ts
                            },
                            message = "Передано администратору: вопрос в «Чатах» → «Клиенты»",
                        )
                    }
                    reloadThread(open.clientId)
                    refresh()
                }
                .onFailure {
                    val w = supportForwardError(it)
                    _state.update { s -> s.copy(statusBusy = false, message = w) } }
        }
    }

    /**
     * Отправить ответ в открытый поток: текст и/или прикреплённые файлы.
     */
    fun reply(text: String, files: List<PickedFile> = emptyList()) {
        val open = _state.value.open ?: return
        if (text.isBlank() && files.isEmpty()) return
        // Same mutual lock as in forward. A reply waits until a status change finishes.
        if (_state.value.sending || _state.value.statusBusy) return
        _state.update { it.copy(sending = true) }
        viewModelScope.launch {
            replyToSupport(open, text, files)
        }
    }

    /** Сбросить флаг отправки после показа в UI. */
    fun sentSeen() { _state.update { it.copy(sent = false) } }

    // ---- Просмотр вложения поддержки во внутреннем вьюере -----------------------

    /** Открыть вложение ([id]) во встроенном вьюере: оверлей открывается сразу
     *  со спиннером, затем приходят байты и mime. Сбой закрывает оверлей и
     *  показывает причину в [message]. */
    fun openFile(id: String, title: String) {
        _state.update { it.copy(viewing = ViewedFile(id = id, name = title, loading = true)) }
        viewModelScope.launch {
            // If the viewer was closed before the bytes arrive, viewing stays null and the result
            // is dropped.
            runCatching { api.fileBytes(id) }
                .onSuccess { (bytes, mime) ->
                    _state.update { st ->
                        if (st.viewing?.id != id) st
                        else st.copy(viewing = st.viewing?.copy(bytes = bytes, mime = mime, loading = false))
                    }
                }
                .onFailure { err ->
                    // убрать оверлей и показать причину
                    _state.update { st ->
                        if (st.viewing?.id != id) st
                        else st.copy(viewing = null, message = err.userMessage())
                    }
                }
        }
    }

    /** Закрыть встроенный вьюер. */
    fun closeFile() { _state.update { it.copy(viewing = null) } }

    /** Подтвердить копирование контакта в [message]. */
    fun contactCopied(email: Boolean) {
        _state.update {
            it.copy(message = if (email) "Почта скопирована" else "Номер скопирован")
        }
    }

    /** Сбросить [message] после показа в UI. */
    fun clearMessage() { _state.update { it.copy(message = null) } }
}
