/*
 * Drives an admin screen that lists one day's training sessions and a details panel for a single
 * opened session. All state sits in one MutableStateFlow, exposed read-only as state, and every
 * change goes through update with a copy. load fetches the list for the current date, and open
 * fetches one session's details. The actions on an open session read its id from the current
 * details, call the API in viewModelScope, set either a message or detailsError, and then usually
 * refresh the panel through reopen. sessionRequested marks which session's details are still
 * wanted, so that late replies can be dropped.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.AwardGiven
import ru.pelvovan.app.data.remote.CancelRequest
import ru.pelvovan.app.data.remote.CommentRequest
import ru.pelvovan.app.data.remote.GiveAwardRequest
import ru.pelvovan.app.data.remote.MarkRequest
import ru.pelvovan.app.data.remote.TextRequest
import ru.pelvovan.app.data.remote.laneNote
import ru.pelvovan.app.data.remote.moveSession
import ru.pelvovan.app.data.remote.poolInstant
import ru.pelvovan.app.data.remote.restoreSession
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.coach.awardRemovalError
import ru.pelvovan.app.ui.coach.awardRemovalRefusal
import ru.pelvovan.app.ui.coach.awardsNote
import ru.pelvovan.app.ui.coach.commentError

class SessionsViewModel(internal val api: ApiService) : ViewModel() {

    /**
     * The single source of screen state; each change copies the whole SessionsState inside update,
     * so concurrent coroutine updates do not overwrite each other's fields.
     */
    internal val _state = MutableStateFlow(SessionsState())
    val state: StateFlow<SessionsState> = _state.asStateFlow()
    /**
     * Incremented by every load; it starts at 0, so the first load made from init carries number
     * 1.
     */
    internal var sessionsRequest = 0
    /**
     * Holds the id of the session whose details the panel is waiting for or showing, or null when
     * the panel is closed. open sets it; close, showDay and openDay clear it; open's coroutine and
     * reopen compare against it.
     */
    private var sessionRequested: String? = null

    /**
     * The list is fetched at once for whatever date SessionsState starts with.
     */
    init { load() }

    fun load() {
        // The number and date are captured before launching, so loadSessions gets the values
        // current at call time even if showDay changes the date before the coroutine runs.
        val request = ++sessionsRequest
        val target = _state.value.date
        _state.update { it.copy(loading = true) }
        viewModelScope.launch { loadSessions(request, target) }
    }

    fun showDay(date: String) {
        // A blank date or the date already shown is ignored, so repeated taps on the same day do
        // not trigger a reload.
        if (date.isBlank() || date == _state.value.date) return
        sessionRequested = null
        _state.update {
            // These positional arguments follow SessionsState's constructor order: new date, the
            // current loading flag, then false and an empty list. Reordering that constructor
            // would silently change what is reset here.
            it.copy(
                date,
                it.loading,
                false,
                emptyList(),
                details = null,
                detailsLoading = false
            )
        }
        load()
    }

    /**
     * For example, a delta of -1 asks shiftDays for the previous date, and the result still passes
     * through showDay's blank and same-date checks.
     */
    fun shiftDay(delta: Int) { showDay(shiftDays(_state.value.date, delta)) }
    /**
     * Unlike showDay, this reloads even when the date is unchanged; in that case it only closes
     * the panel and keeps the list fields.
     */
    fun openDay(date: String) {
        if (date.isBlank()) return
        sessionRequested = null
        _state.update {
            if (it.date == date) {
                it.copy(details = null, detailsLoading = false)
            } else {
                it.copy(
                    date,
                    it.loading,
                    false,
                    emptyList(),
                    details = null,
                    detailsLoading = false
                )
            }
        }
        load()
    }

    fun open(id: String) {
        // This is set before launching, so a later open or close makes this request stale.
        sessionRequested = id
        _state.update { it.copy(detailsLoading = true) }
        viewModelScope.launch {
            val result = runCatching { api.session(id) }
            // A newer request has replaced this one; drop the stale response.
            if (sessionRequested != id) return@launch
            // On failure the previous details stay in place and only detailsError is set.
            result.onSuccess { detail -> _state.update { it.copy(details = detail) } }
            result.onFailure { error ->
                _state.update {
                    it.copy(detailsError = error.userMessage())
                }
            }
            // The loading flag is cleared after either outcome, but only by the latest request,
            // because a stale one returns earlier.
            _state.update { it.copy(detailsLoading = false) }
        }
    }
    /**
     * Refreshes details only if the panel still shows this session; if the user closed it or
     * opened another one meanwhile, nothing is fetched.
     */
    private fun reopen(id: String) { if (sessionRequested == id) open(id) }
    fun close() {
        sessionRequested = null
        _state.update {
            it.copy(
                details = null,
                detailsLoading = false
            )
        }
    }

    /** Отметить ребёнка на открытой тренировке с указанным статусом. */
    fun mark(athleteId: String, status: String, lateMinutes: Int? = null) {
        // Every panel action starts this way and silently does nothing when no session details are
        // loaded.
        val sid = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            runCatching { api.mark(sid, MarkRequest(athleteId, status, lateMinutes)) }
                .onSuccess { done ->
                    val notes = listOfNotNull(
                        "У ребёнка нет действующего абонемента.".takeIf { done.noSubscription },
                        awardsNote(done)
                    )
                    // A message appears only when the server reports something extra; a plain mark
                    // just refreshes the panel.
                    if (notes.isNotEmpty()) {
                        // The status "booked" is treated as removing a mark. For example, status
                        // "booked" with noSubscription true gives "Отметка снята. У ребёнка нет
                        // действующего абонемента."
                        val head = if (status == "booked") "Отметка снята." else "Отмечено."
                        _state.update { it.copy(message = head + " " + notes.joinToString(" ")) }
                    }
                    // The panel is refreshed whether or not a message was set.
                    reopen(sid)
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(detailsError = error.userMessage())
                    }
                }
        }
    }

    /** Сохранить комментарий тренера по ребёнку на открытой тренировке. */
    fun saveComment(athleteId: String, text: String) {
        val sid = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            // Only surrounding whitespace is trimmed, and an empty text is still sent; the reply
            // decides between saved and deleted.
            runCatching { api.comment(sid, CommentRequest(athleteId, text.trim())) }
                .onSuccess { res ->
                    val said = when {
                        // notified is checked first, so a reply with notified true reports a save
                        // even if comment is null.
                        res.notified -> "Комментарий сохранён — родитель получит уведомление"
                        res.comment == null -> "Комментарий удалён"
                        else -> "Комментарий сохранён"
                    }
                    _state.update { it.copy(message = said) }
                    reopen(sid)
                }
                .onFailure { error -> _state.update { it.copy(detailsError = commentError(error)) } }
        }
    }

    /** Выдать ребёнку награду на открытой тренировке. */
    fun giveAward(
        athleteId: String,
        kind: String,
        reason: String? = null,
        tier: String? = null,
        note: String? = null
    ) {
        val sid = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            // A whitespace-only note is sent as null rather than as an empty string.
            val trimmedNote = note?.trim()?.ifBlank { null }
            runCatching {
                api.giveAward(
                    GiveAwardRequest(
                        athleteId = athleteId,
                        sessionId = sid,
                        kind = kind,
                        reason = reason,
                        tier = tier,
                        note = trimmedNote
                    )
                )
            }
                .onSuccess {
                    _state.update { it.copy(message = "Награда выдана") }
                    reopen(sid)
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(detailsError = error.userMessage())
                    }
                }
        }
    }

    /**
     * Снять награду с ребёнка. Если снять её нельзя, панель показывает причину.
     */
    fun removeAward(award: AwardGiven) {
        val sid = _state.value.details?.session?.id ?: return
        // The refusal is worked out locally from the award, and no request is sent when one is
        // returned.
        awardRemovalRefusal(award)?.let { refusal ->
            _state.update { it.copy(detailsError = refusal) }
            return
        }
        val awardId = award.id
        if (awardId == null) {
            // Без id награды снять её на сервере нельзя.
            _state.update {
                it.copy(detailsError = "Этот сервер ещё не умеет снимать награды — награда осталась.")
            }
            return
        }
        viewModelScope.launch {
            // Errors go through awardRemovalError instead of userMessage, so removal failures get
            // their own wording.
            runCatching { api.removeAward(awardId) }
                .onSuccess {
                    _state.update { it.copy(message = "Награда снята") }
                    reopen(sid)
                }
                .onFailure { error ->
                    _state.update { it.copy(detailsError = awardRemovalError(error)) }
                }
        }
    }

    /** Отправить объявление родителям группы. */
    fun announce(text: String) {
        val sid = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            // There is no reopen here; success only sets a message.
            runCatching { api.announce(sid, TextRequest(text)) }
                .onSuccess { _state.update { it.copy(message = "Объявление ушло родителям группы") } }
                .onFailure { error ->
                    _state.update {
                        it.copy(detailsError = error.userMessage())
                    }
                }
        }
    }

    fun cancel(reason: String) {
        val sid = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            // On success both the open panel and the day's list are refreshed after the message is
            // set.
            runCatching { api.cancelSession(sid, CancelRequest(reason)) }
                .onSuccess {
                    _state.update { state ->
                        state.copy(message = "Тренировка отменена, родители уведомлены")
                    }; reopen(sid); load()
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(detailsError = error.userMessage())
                    }
                }
        }
    }

    /** Вернуть отменённую тренировку в расписание. */
    fun restore() {
        val sid = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            // The message includes the restored count only when it is above zero; otherwise the
            // shorter text is used.
            runCatching { api.restoreSession(sid) }
                .onSuccess { restore ->
                    _state.update { state ->
                        state.copy(
                            message = if (restore.restored > 0) {
                                "Тренировка вернулась в расписание, записей восстановлено: " +
                                    restore.restored
                            } else {
                                "Тренировка вернулась в расписание"
                            }
                        )
                    }; reopen(sid); load()
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(detailsError = error.userMessage())
                    }
                }
        }
    }

    /** Перенести открытую тренировку на другие дату и время. */
    fun move(date: String, time: String, reason: String) {
        val sid = _state.value.details?.session?.id ?: return
        // The date and time are converted before any request; a null result stops here with an
        // error and nothing is sent.
        val startsAt = poolInstant(date, time)
        if (startsAt == null) {
            _state.update { it.copy(detailsError = "Не разобрали дату и время переноса") }
            return
        }
        viewModelScope.launch {
            // The session id, the start instant and the reason go to the moveSession helper rather
            // than through a request object.
            runCatching { api.moveSession(sid, startsAt, reason) }
                .onSuccess { move ->
                    val done = if (move.notified > 0) {
                        "Тренировка перенесена, уведомлено " +
                            plural(move.notified, "человек", "человека", "человек")
                    } else {
                        "Тренировка перенесена"
                    }
                    // When laneNote returns text, it is appended after a period, giving "<done>.
                    // <lane>"; otherwise only the moved text is shown.
                    val lane = move.laneNote()
                    _state.update {
                        it.copy(message = if (lane != null) "$done. $lane" else done)
                    }
                    // After a move the panel is closed instead of reopened, and only if it still
                    // shows the moved session.
                    if (sessionRequested == sid) close()
                    // The list reloads for the date currently shown, not for the date the session
                    // moved to.
                    load()
                }
                .onFailure { error ->
                    _state.update { it.copy(detailsError = error.userMessage()) }
                }
        }
    }

    /**
     * Clears both the message and the error at once.
     */
    fun clearMessage() { _state.update { it.copy(message = null, detailsError = null) } }
}
