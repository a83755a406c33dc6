/*
 * Holds the state of the admin events section in one StateFlow and drives it through ApiService
 * calls launched in viewModelScope. Each public action first updates the state at once, such as
 * loading flags, the open event, the cover draft or the file viewer. The server's answer is
 * applied in a later update. Late answers are filtered before they land: roster results by the
 * open event id, cover results by the coverSession counter, and receipt results by the identity of
 * the ViewedFile put into state. Roster changes go through perform, which rereads only the open
 * event's roster, while create and delete reread the whole list through refresh.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.EventForm
import ru.pelvovan.app.data.remote.EventMember
import ru.pelvovan.app.data.remote.StaffEvent
import ru.pelvovan.app.data.remote.userMessage

/**
 * Раздел админки «Мероприятия»: список, состав записавшихся, обложки и квитанции.
 */
class EventsViewModel(private val api: ApiService) : ViewModel() {

    /**
     * Every change goes through update with copy, so concurrent coroutines never overwrite each
     * other's fields with a stale snapshot.
     */
    private val _state = MutableStateFlow(EventsState())
    val state: StateFlow<EventsState> = _state.asStateFlow()
    /**
     * Номер сессии открытия формы обложки. Ответы [pickCover]/[startCover]
     * сверяются с ним: пока едет ответ, админ может закрыть форму и тут же открыть новую.
     */
    private var coverSession = 0

    /**
     * The list starts loading as soon as the view model is built, so the screen shows loading on
     * its first frame.
     */
    init { refresh() }

    /** Перечитать список мероприятий; открытое мероприятие обновляется из свежего списка. */
    fun refresh() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.staffEvents().items }
                .onSuccess { events ->
                    // Открытое мероприятие берём из свежего списка; если его там нет, остаётся прежнее.
                    _state.update { st ->
                        val open = st.open?.let { o -> events.firstOrNull { it.id == o.id } ?: o }
                        // If the open event's id is missing from the fresh list, the old object
                        // stays open rather than closing the card.
                        st.copy(loading = false, items = events, open = open, error = null)
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(loading = false, error = e.userMessage()) }
                }
        }
    }

    /** Открыть мероприятие: карточка сразу, состав — следом. */
    fun openEvent(event: StaffEvent) {
        // The previous event's members are cleared first so they never show under the new card
        // while the roster loads.
        _state.update { it.copy(open = event, members = emptyList(), rosterLoading = true) }
        loadRoster(event.id)
    }

    /** Подтянуть состав записавшихся на открытое мероприятие. */
    fun loadRoster(id: String) {
        // A response is applied only if the same event is still open; after closeEvent or
        // openEvent with another id, it is dropped.
        viewModelScope.launch {
            runCatching { api.eventRoster(id).items }
                .onSuccess { items -> _state.update { if (it.open?.id != id) it else it.copy(members = items, rosterLoading = false) } }
                .onFailure { e -> _state.update { if (it.open?.id != id) it else it.copy(rosterLoading = false, error = e.userMessage()) } }
        }
    }

    fun closeEvent() {
        _state.update { it.copy(open = null, members = emptyList()) }
    }

    fun create(form: EventForm) {
        viewModelScope.launch {
            runCatching { api.createEvent(form) }.onSuccess { r ->
                val sent = if (r.announced > 0) " · уведомление ушло клиентам: ${r.announced}" else ""
                _state.update { it.copy(message = "«${form.title}» создано$sent") }
                refresh()
            }.onFailure { e ->
                _state.update { it.copy(message = e.userMessage()) }
            }
        }
    }

    /** Открыть драфт обложки для мероприятия (id — текущая обложка в режиме правки). */
    fun startCover(id: String?) {
        // Each opening gets a new number, so answers from an earlier form no longer match.
        coverSession++
        val session = coverSession
        _state.update { it.copy(cover = EventCover(id = id, session = session)) }
        // A null id means a new event with no cover yet, so there is nothing to fetch for the
        // preview.
        if (id == null) return
        viewModelScope.launch {
            val bitmap = runCatching {
                val (bytes, _) = api.fileBytes(id)
                withContext(Dispatchers.Default) { decodeCoverBytes(bytes) }
            }.getOrNull()
            // Ошибка загрузки тихая: превью просто остаётся пустым.
            _state.update { st ->
                val c = st.cover
                // Besides the session, the id must still match, because pickCover or dropCover may
                // have replaced the cover while the preview was loading.
                if (c != null && c.session == session && c.id == id) st.copy(cover = c.copy(bitmap = bitmap)) else st
            }
        }
    }

    /**
     * Новая обложка мероприятия из пикера. Принимаются только картинки из COVER_MIMES —
     * по типу файла и по ответу сервера; иначе показывается сообщение.
     */
    fun pickCover(picked: PickedFile) {
        // With no open cover form there is no session to bind the upload to, so the pick is
        // ignored.
        val cover = _state.value.cover ?: return
        val session = cover.session
        _state.update { it.copy(cover = it.cover?.copy(uploading = true)) }
        viewModelScope.launch {
            runCatching {
                val file = withContext(Dispatchers.Default) { shrinkCover(picked) }
                // Parameters and case are stripped before the check, so "image/PNG; x=y" becomes
                // "image/png".
                val clean = file.mime.substringBefore(';').trim().lowercase()
                // A null result means rejected before any upload; onSuccess turns it into the
                // JPG/PNG message.
                if (clean !in COVER_MIMES) return@runCatching null
                val uploaded = api.uploadFile(file, "other")
                val resolved = uploaded.mime?.substringBefore(';')?.trim()?.lowercase()
                // A missing server mime is accepted; only a declared type outside COVER_MIMES
                // rejects the file after upload.
                if (resolved != null && resolved !in COVER_MIMES) return@runCatching null
                // The id and the decoded preview travel together, so the form gets both in one
                // update.
                uploaded.id to withContext(Dispatchers.Default) { decodeCover(file) }
            }.onSuccess { got ->
                _state.update { st ->
                    // Форму закрыли (или открыли новую) на полпути — ответ не применяем.
                    val c = st.cover ?: return@update st
                    if (c.session != session) return@update st
                    if (got == null) st.copy(cover = c.copy(uploading = false), message = "Картинка — фото JPG или PNG")
                    else st.copy(cover = c.copy(id = got.first, bitmap = got.second, uploading = false))
                }
            }.onFailure { e ->
                _state.update { it.copy(cover = it.cover?.copy(uploading = false), message = e.userMessage()) }
            }
        }
    }

    /** Снять обложку с формы. */
    fun dropCover() {
        // The session and the form stay open; only the chosen image is removed.
        _state.update { it.copy(cover = it.cover?.copy(id = null, bitmap = null)) }
    }

    /** Закрыть драфт формы без отправки на сервер. */
    fun endCover() {
        // Bumping the counter makes any pending preview or upload answer miss the session check.
        coverSession++
        _state.update { it.copy(cover = null) }
    }

    fun edit(id: String, form: EventForm) {
        // No rosterId is passed, so on success only the message is set and no roster is reread.
        perform("Сохранено") { api.editEvent(id, form) }
    }

    fun delete(id: String) {
        viewModelScope.launch {
            runCatching { api.deleteEvent(id) }.onSuccess {
                // The deleted event can no longer be open, so the card and its members are cleared
                // before the list is reread.
                _state.update { it.copy(open = null, members = emptyList(), message = "Мероприятие удалено") }
                refresh()
            }.onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /** Записать спортсмена на мероприятие. */
    fun signUp(eventId: String, athleteId: String) {
        perform("Записали", eventId) { api.signUpForEvent(eventId, athleteId) }
    }

    /** Убрать из состава. */
    fun signOut(eventId: String, athleteId: String) {
        perform("Убрали из списка", eventId) { api.cancelEventSignup(eventId, athleteId) }
    }

    /**
     * Отметить или снять оплату в строке состава. После ответа сервера
     * состав перечитывается, как после записи.
     */
    fun setPaid(eventId: String, member: EventMember, paid: Boolean) {
        perform(if (paid) "Оплата отмечена" else "Отметка снята", eventId) {
            // The flag picks between two endpoints; the message in perform follows the same flag.
            if (paid) api.markEventPaid(eventId, member.athleteId)
            else api.unmarkEventPaid(eventId, member.athleteId)
        }
    }

    /**
     * If rosterId is null, or the event was closed meanwhile, the action ends with just the done
     * message.
     */
    private fun perform(done: String, rosterId: String? = null, block: suspend () -> Unit) {
        viewModelScope.launch {
            // Set inside the coroutine, so the spinner covers the action and the roster reread
            // that follows it.
            _state.update { it.copy(rosterLoading = true, error = null) }
            runCatching { block() }
                .onSuccess {
                    // Перечитываем только состав открытого мероприятия, а не весь список.
                    if (rosterId != null && _state.value.open?.id == rosterId) {
                        // The roster reread runs in the same coroutine after block, so the new
                        // members reflect the completed change.
                        runCatching { api.eventRoster(rosterId).items }
                            .onSuccess { items -> _state.update { it.copy(rosterLoading = false, message = done, members = items) } }
                            .onFailure { e -> _state.update { it.copy(rosterLoading = false, error = e.userMessage()) } }
                    } else {
                        _state.update { it.copy(rosterLoading = false, message = done) }
                    }
                }
                .onFailure { e -> _state.update { it.copy(rosterLoading = false, error = e.userMessage()) } }
        }
    }

    /**
     * Открыть квитанции мероприятия во встроенном просмотрщике: все,
     * либо только по спортсмену из [member].
     */
    fun receipts(event: StaffEvent, member: EventMember?) {
        val label = if (member == null) "Квитанции · ${event.title}" else "Квитанция · ${member.athleteName}"
        // This exact instance is the token for the response: a later receipts call or closeFile
        // replaces it.
        val opened = ViewedFile("event-${event.id}", label, loading = true)
        _state.update { it.copy(viewing = opened) }
        viewModelScope.launch {
            runCatching { api.eventReceipts(event.id, member?.athleteId) }
                .onSuccess { bytes ->
                    _state.update { if (it.viewing !== opened) it else it.copy(viewing = opened.copy(loading = false, bytes = bytes, mime = "application/pdf")) }
                }
                .onFailure { e -> _state.update { if (it.viewing !== opened) it else it.copy(viewing = null, error = e.userMessage()) } }
        }
    }

    /**
     * Clearing viewing also makes a pending receipts answer fail its identity check.
     */
    fun closeFile() = _state.update { it.copy(viewing = null) }
    fun clearMessage() = _state.update { it.copy(message = null) }
}
