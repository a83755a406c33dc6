/*
 * Backs every coach screen with one CoachState flow. Network calls run in viewModelScope and write
 * either results or user-facing errors into the state. Marks go through MarkQueue, whose pending,
 * offline, lost and delivered flows are mirrored into state. Shift and roster snapshots are saved
 * to ShiftCache after each successful load, so refresh and openSession can fall back to them
 * without a connection. sessionRequested tracks which register is open: late responses for another
 * session are dropped, and actions on the open session call reopen to reload it. Most write
 * actions set message or error and then reload the affected list.
 */
package ru.pelvovan.app.ui.coach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.local.MarkOutcome
import ru.pelvovan.app.data.local.MarkQueue
import ru.pelvovan.app.data.local.ShiftCache
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.AwardGiven
import ru.pelvovan.app.data.remote.CancelRequest
import ru.pelvovan.app.data.remote.ChatCoachRow
import ru.pelvovan.app.data.remote.CommentRequest
import ru.pelvovan.app.data.remote.EnrollRequest
import ru.pelvovan.app.data.remote.GiveAwardRequest
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.data.remote.RemindRequest
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.SubstitutionRequest
import ru.pelvovan.app.data.remote.TextRequest
import ru.pelvovan.app.data.remote.absenceFlags
import ru.pelvovan.app.data.remote.attendanceWarnings
import ru.pelvovan.app.data.remote.chatCoach
import ru.pelvovan.app.data.remote.chatSend
import ru.pelvovan.app.data.remote.chatBranch
import ru.pelvovan.app.data.remote.chatPeer
import ru.pelvovan.app.data.remote.chatPeerSend
import ru.pelvovan.app.data.remote.chatPeers
import ru.pelvovan.app.data.remote.chatStaff
import ru.pelvovan.app.data.remote.chatStaffSend
import ru.pelvovan.app.data.remote.ChatPeerRow
import ru.pelvovan.app.data.remote.laneNote
import ru.pelvovan.app.data.remote.mediaList
import ru.pelvovan.app.data.remote.moveSession
import ru.pelvovan.app.data.remote.myAbsenceReports
import ru.pelvovan.app.data.remote.reportAbsence
import ru.pelvovan.app.data.remote.resetUserPassword
import ru.pelvovan.app.data.remote.restoreSession
import ru.pelvovan.app.data.remote.revokeMedia
import ru.pelvovan.app.data.remote.sendGroupChat
import ru.pelvovan.app.data.remote.userMessage

/**
 * Экран тренера: смена и ведомость тренировки, журнал, группы, фото, чаты с родителями,
 * «Не ходят» и передачи. Отметки идут через [MarkQueue]: без связи они ждут на телефоне;
 * смена и составы без связи берутся из [ShiftCache].
 */
class CoachViewModel(
    internal val api: ApiService,
    private val session: SessionStore,
    private val marks: MarkQueue,
    private val shifts: ShiftCache,
) : ViewModel() {
    internal val _state = MutableStateFlow(CoachState())
    val state: StateFlow<CoachState> = _state.asStateFlow()
    /**
     * Incremented on every groups load, and the new value is passed into that load.
     */
    internal var groupsRequest = 0
    /**
     * Id of the session whose register is open or loading, or null after closeSession. openSession
     * compares against it to drop late responses, and reopen reloads only while it still matches.
     */
    private var sessionRequested: String? = null

    init {
        // The queue's flows are mirrored into state for the whole life of the view model.
        viewModelScope.launch { marks.pending.collect { p -> _state.update { it.copy(pendingMarks = p) } } }
        viewModelScope.launch { marks.offline.collect { o -> _state.update { it.copy(marksOffline = o) } } }
        viewModelScope.launch { marks.lost.collect { l -> _state.update { it.copy(lostMarks = l) } } }
        // Дошедшие из очереди отметки: открытая ведомость перечитывается.
        viewModelScope.launch { marks.delivered.collect { sessionRequested?.let { reopen(it) } } }
        viewModelScope.launch {
            // myId is set before the queue loads its stored marks; both steps run in this order in
            // one coroutine.
            _state.update { it.copy(myId = session.userId()) }
            marks.load()
        }
        // The first refresh starts as soon as the view model is created.
        refresh()
    }

    /** Смена (вчера, сегодня и завтра), передачи, чаты и предупреждения — для «Сегодня»; ждущие отметки уходят. */
    fun refresh() {
        // Inside one coroutine the steps run in order: drain queued marks, load the shift, then
        // substitutions, chats and warnings.
        _state.update { it.copy(refreshingUpcoming = true) }
        viewModelScope.launch {
            marks.drain()
            // The window is yesterday through tomorrow. withShift compares date.take(10) as
            // yyyy-MM-dd strings, which sort like dates, so yesterday and today go to sessions and
            // tomorrow goes to upcoming.
            runCatching { api.sessions(shiftDays(today(), -1), shiftDays(today(), 1), null).items }
                .onSuccess { list ->
                    _state.update { it.withShift(list).copy(shiftSavedAt = null) }
                    shifts.putShift(list)
                }
                .onFailure { error ->
                    // Без связи — последний сохранённый снимок смены.
                    val snap = shifts.shift()
                    _state.update {
                        // Without a snapshot only the error is shown, and the previous sessions
                        // stay in state.
                        if (snap != null) it.withShift(snap.sessions).copy(shiftSavedAt = snap.savedAt)
                        else it.copy(error = error.userMessage())
                    }
                }
            // Failures of substitutions and warnings are ignored, and their previous lists stay.
            runCatching { api.substitutions().items }
                .onSuccess { list -> _state.update { it.copy(substitutions = list) } }
            loadChats()
            runCatching { api.attendanceWarnings() }
                .onSuccess { list -> _state.update { it.copy(warnings = list) } }
            // Both flags are cleared however the steps above ended.
            _state.update { it.copy(loading = false, refreshingUpcoming = false) }
        }
    }

    /** Вчера и сегодня — в смену и задачи, завтра — в ближайшие. */
    private fun CoachState.withShift(list: List<Session>) =
        copy(sessions = list.filter { it.date.take(10) <= today() }, upcoming = list.filter { it.date.take(10) > today() })

    private suspend fun loadChats() {
        _state.update { it.copy(refreshingChats = true) }
        // chatsWaiting counts rows flagged waiting; e.g. 2 waiting rows out of 5 gives 2. On
        // failure the old chat list is kept and chatsFailed is set.
        runCatching { api.chatCoach() }
            .onSuccess { list ->
                _state.update { it.copy(chats = list.items, chatsWaiting = list.items.count { c -> c.waiting }, chatsFailed = false) }
            }
            .onFailure { error -> _state.update { it.copy(chatsFailed = true, chatsError = error.userMessage()) } }
        _state.update { it.copy(refreshingChats = false) }
    }

    fun openSession(id: String) {
        // Set first, so that a later call for another session makes this call's response stale.
        sessionRequested = id
        _state.update { it.copy(refreshingDetails = true) }
        // Queued marks are drained in a separate coroutine that runs alongside the fetch below,
        // not before it.
        viewModelScope.launch { marks.drain() }
        viewModelScope.launch {
            val result = runCatching { api.session(id) }
            // The response is dropped if the coach closed the register or switched to another
            // session while the request was in flight.
            if (sessionRequested != id) return@launch
            result.onSuccess { details ->
                _state.update { it.copy(details = details, detailsSavedAt = null) }
                // Each live roster is cached for offline use. The group's media for this session
                // is then loaded, once per feed key.
                shifts.putRoster(details)
                loadMedia(details.session.groupId, details.session.id)
            }.onFailure { error ->
                // Без связи — состав из снимка смены; отметки уйдут через очередь.
                val saved = shifts.roster(id)
                // A cached roster is used with detailsSavedAt marking it as saved data; without
                // one, only the error is shown.
                _state.update {
                    if (saved != null) it.copy(details = saved.details, detailsSavedAt = saved.savedAt)
                    else it.copy(error = error.userMessage())
                }
            }
            // A stale response returns above without reaching this line.
            _state.update { it.copy(refreshingDetails = false) }
        }
    }

    /**
     * Reloads only if that session is still the open one, so a late mark or comment result does
     * not reopen a closed register.
     */
    private fun reopen(id: String) { if (sessionRequested == id) openSession(id) }

    fun closeSession() {
        sessionRequested = null
        // freeCoaches is cleared as well, so a hand-over list does not carry over to the next
        // session.
        _state.update { it.copy(details = null, detailsSavedAt = null, freeCoaches = emptyList()) }
    }

    /** Отметка ребёнка на открытой тренировке; без связи она ждёт в очереди. */
    fun mark(athleteId: String, status: String, lateMinutes: Int? = null) {
        // Works only on the open register. The athlete's name is looked up from the roster for the
        // queue, and is empty if the athlete is not there.
        val details = _state.value.details ?: return
        val sid = details.session.id
        val name = details.roster.firstOrNull { it.athleteId == athleteId }?.fullName.orEmpty()
        viewModelScope.launch {
            // The queue decides the outcome. Sent carries the server response, Refused carries a
            // reason to show, and Queued means the mark waits for a connection and the register is
            // left as it is.
            when (val out = marks.put(sid, athleteId, name, status, lateMinutes)) {
                is MarkOutcome.Sent -> {
                    val notes = listOfNotNull(
                        "У ребёнка нет действующего абонемента.".takeIf { out.response.noSubscription },
                        awardsNote(out.response),
                    )
                    if (notes.isNotEmpty()) {
                        // Status booked means the mark was taken back. E.g. an attended mark for a
                        // child without a subscription gives «Отмечено. У ребёнка нет действующего
                        // абонемента.», followed by any award note.
                        val head = if (status == "booked") "Отметка снята." else "Отмечено."
                        _state.update { it.copy(message = head + " " + notes.joinToString(" ")) }
                    }
                    reopen(sid)
                }
                is MarkOutcome.Refused -> _state.update { it.copy(error = out.why) }
                MarkOutcome.Queued -> Unit
            }
        }
    }

    /** «Были» всем, кто ещё без отметки (кроме предупредивших об отсутствии). */
    fun markSessionAll(sessionId: String) {
        // Acts only if sessionId is the open register. Each child gets its own mark call, so every
        // sent mark reloads the register separately.
        val details = _state.value.details?.takeIf { it.session.id == sessionId } ?: return
        details.roster.filter { it.status == "booked" && !warnedAbsence(it) }
            .forEach { mark(it.athleteId, "attended") }
    }

    fun comment(athleteId: String, text: String) {
        val sid = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            // The text is trimmed. The message says whether the parent was notified, and failures
            // are turned into text by commentError.
            runCatching { api.comment(sid, CommentRequest(athleteId, text.trim())) }
                .onSuccess { res ->
                    _state.update {
                        it.copy(message = if (res.notified) "Комментарий сохранён — родитель получит уведомление" else "Комментарий сохранён")
                    }
                    reopen(sid)
                }
                .onFailure { error -> _state.update { it.copy(error = commentError(error)) } }
        }
    }

    fun giveAward(athleteId: String, kind: String, reason: String? = null, tier: String? = null, note: String? = null) {
        val sid = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            runCatching {
                // A blank note becomes null; reason and tier are passed through as given.
                api.giveAward(GiveAwardRequest(athleteId = athleteId, sessionId = sid, kind = kind, reason = reason,
                    tier = tier, note = note?.trim()?.ifBlank { null }))
            }
                .onSuccess { reopen(sid) }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }

    fun removeAward(award: AwardGiven) {
        val sid = _state.value.details?.session?.id ?: return
        // awardRemovalRefusal can refuse locally before any call is made. An award without an id
        // is skipped without any message.
        awardRemovalRefusal(award)?.let { refusal -> _state.update { it.copy(error = refusal) }; return }
        val id = award.id ?: return
        viewModelScope.launch {
            runCatching { api.removeAward(id) }
                .onSuccess { reopen(sid) }
                .onFailure { error -> _state.update { it.copy(error = awardRemovalError(error)) } }
        }
    }

    /** Объявление родителям группы открытой тренировки. */
    fun announce(text: String) {
        val sid = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            runCatching { api.announce(sid, TextRequest(text)) }
                .onSuccess { _state.update { it.copy(message = "Объявление ушло родителям группы") } }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }

    /** Родителям отсутствующих — что ребёнка не было на тренировке. */
    fun notifySessionAbsent(sessionId: String) {
        val details = _state.value.details?.takeIf { it.session.id == sessionId } ?: return
        // Only children marked missed who did not warn beforehand are included. If there are none,
        // a message is shown and nothing is sent.
        val missed = details.roster.filter { it.status == "missed" && it.warnedAt == null }.map { it.athleteId }
        if (missed.isEmpty()) { _state.update { it.copy(message = "Отсутствующих без предупреждения нет") }; return }
        viewModelScope.launch {
            runCatching { api.remind(RemindRequest("absent", missed)) }
                .onSuccess { r -> _state.update { it.copy(message = "Родители уведомлены: ${r.sent}") } }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }

    /** Отмена открытой тренировки с причиной. */
    fun cancelSession(reason: String) {
        val sid = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            // On success both the register and the shift are reloaded, because the session's
            // status appears in both.
            runCatching { api.cancelSession(sid, CancelRequest(reason)) }
                .onSuccess { _state.update { it.copy(message = "Тренировка отменена, родители уведомлены") }; reopen(sid); refresh() }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }

    /** Возврат открытой тренировки в расписание. */
    fun restoreSession() {
        val sid = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            runCatching { api.restoreSession(sid) }
                .onSuccess { r ->
                    _state.update {
                        // r.restored counts the restored bookings; zero gives the shorter message.
                        it.copy(message = if (r.restored > 0) "Тренировка вернулась в расписание, записей восстановлено: ${r.restored}"
                            else "Тренировка вернулась в расписание")
                    }
                    reopen(sid); refresh()
                }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }

    /** Перенос открытой тренировки на [startsAt] (ISO-момент). */
    fun moveSession(startsAt: String, reason: String) {
        val sid = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            // On success the message gets the notified count, with the word form chosen by plural,
            // plus a lane sentence when laneNote returns text. The register and the shift are then
            // reloaded.
            runCatching { api.moveSession(sid, startsAt, reason) }
                .onSuccess { move ->
                    val done = if (move.notified > 0) "Тренировка перенесена, уведомлено " +
                        plural(move.notified, "человек", "человека", "человек") else "Тренировка перенесена"
                    _state.update { it.copy(message = move.laneNote()?.let { lane -> "$done. $lane" } ?: done) }
                    reopen(sid); refresh()
                }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }

    /** Без [toCoachId] — загрузить свободных тренеров; с ним — предложить ему тренировку. */
    fun handOverSession(sessionId: String, toCoachId: String? = null) {
        viewModelScope.launch {
            // Two modes. Without toCoachId the call only fills freeCoaches; with it, the session
            // is offered to that coach and the list is cleared.
            if (toCoachId == null) {
                _state.update { it.copy(freeCoachesLoading = true) }
                runCatching { api.freeCoachesFor(sessionId).items }
                    .onSuccess { list -> _state.update { it.copy(freeCoaches = list) } }
                    .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
                _state.update { it.copy(freeCoachesLoading = false) }
                return@launch
            }
            runCatching { api.offerSubstitution(SubstitutionRequest(sessionId = sessionId, coachId = toCoachId)) }
                .onSuccess {
                    _state.update { it.copy(message = "Передача предложена — ждём ответа тренера", freeCoaches = emptyList()) }
                    loadSubstitutions()
                }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }

    fun loadSubstitutions() {
        _state.update { it.copy(refreshingSubstitutions = true) }
        viewModelScope.launch {
            runCatching { api.substitutions().items }
                .onSuccess { list -> _state.update { it.copy(substitutions = list) } }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
            _state.update { it.copy(refreshingSubstitutions = false) }
        }
    }

    /** Принять, отклонить, отозвать или скрыть передачу; «hideFinished» скрывает все завершённые. */
    fun answerSubstitution(id: String, action: String) {
        viewModelScope.launch {
            // Any action other than the four named ones hides the single substitution with that
            // id.
            runCatching {
                when (action) {
                    "accept" -> api.acceptSubstitution(id)
                    "decline" -> api.declineSubstitution(id)
                    "cancel" -> api.cancelSubstitution(id)
                    "hideFinished" -> api.hideFinishedSubstitutions()
                    else -> api.hideSubstitution(id)
                }
            }.onSuccess { loadSubstitutions(); if (action == "accept") refresh() }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }

    fun openJournal(groupId: String, month: String? = null) {
        // An explicit month replaces registerMonth. The old register is dropped so that it is not
        // shown for the new group.
        _state.update { it.copy(journalGroupId = groupId, registerMonth = month ?: it.registerMonth, register = null) }
    }

    fun closeJournal() { _state.update { it.copy(journalGroupId = null, register = null) } }

    /** Журнал месяца для группы; без группы — первая из моих. */
    fun loadJournal(groupId: String?) {
        viewModelScope.launch {
            // If no groups are loaded yet, a groups load with a fresh request number runs first in
            // this coroutine.
            if (_state.value.myGroups.isEmpty()) loadGroups(++groupsRequest)
            // Without a group id and without any groups, the call does nothing.
            val group = groupId ?: _state.value.myGroups.firstOrNull()?.id ?: return@launch
            val month = _state.value.registerMonth
            _state.update { it.copy(journalGroupId = group, refreshingRegister = true) }
            // The range runs from the first of the month to the first of the next one. Day 1 plus
            // 40 days always lands on day 10 to 13 of the following month, and take(7) keeps only
            // its yyyy-MM part.
            runCatching { api.register(group, "$month-01", shiftDays("$month-01", 40).take(7) + "-01") }
                .onSuccess { r -> _state.update { it.copy(register = r, registerFailed = false) } }
                .onFailure { _state.update { it.copy(registerFailed = true) } }
            _state.update { it.copy(refreshingRegister = false) }
        }
    }

    /** Сдвиг месяца журнала на [delta] месяцев. */
    fun shiftRegisterMonth(delta: Int) {
        // registerMonth is yyyy-MM. It is turned into a count of months, shifted, and split back.
        // E.g. month 12 with delta +1 gives y*12+11+1 = (y+1)*12, which is year y+1, month 01.
        val (y, m) = _state.value.registerMonth.split('-').map { it.toInt() }
        val index = y * 12 + (m - 1) + delta
        _state.update { it.copy(registerMonth = "%04d-%02d".format(index / 12, index % 12 + 1), register = null) }
    }

    fun loadGroups() {
        // Takes a new number from groupsRequest and sets refreshingGroups before launching the
        // load.
        val request = ++groupsRequest
        _state.update { it.copy(refreshingGroups = true) }
        viewModelScope.launch { loadGroups(request) }
    }

    fun closeMyGroups() { _state.update { it.copy(myGroupsOpen = false) } }

    fun loadMembers(groupId: String, force: Boolean = false) {
        // Skipped when the group's members are cached or already loading, unless force is true.
        // membersLoading prevents a second request for the same group.
        if (!force && (groupId in _state.value.groupMembers || groupId in _state.value.membersLoading)) return
        _state.update { it.copy(membersLoading = it.membersLoading + groupId) }
        viewModelScope.launch {
            runCatching { api.groupMembers(groupId) }
                .onSuccess { r ->
                    _state.update {
                        // payMonth is replaced only when the response carries one, and success
                        // also clears the group's failure mark.
                        it.copy(groupMembers = it.groupMembers + (groupId to r.items), payMonth = r.payMonth ?: it.payMonth,
                            membersFailed = it.membersFailed - groupId)
                    }
                }
                .onFailure { _state.update { it.copy(membersFailed = it.membersFailed + groupId) } }
            _state.update { it.copy(membersLoading = it.membersLoading - groupId) }
        }
    }

    /** Сообщение в чат группы: получат родители всех записанных. */
    fun messageGroup(group: Group, text: String) {
        viewModelScope.launch {
            runCatching { api.sendGroupChat(group.id, text.trim()) }
                .onSuccess { _state.update { it.copy(message = "Сообщение ушло группе «${group.name}»") } }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }

    fun setCapacity(groupId: String, capacity: Int) {
        viewModelScope.launch {
            runCatching { api.setGroupCapacity(groupId, capacity) }
                .onSuccess {
                    // The new capacity is applied locally first, and then the groups are reloaded
                    // from the server.
                    _state.update { s -> s.copy(myGroups = s.myGroups.map { if (it.id == groupId) it.copy(capacity = capacity) else it }) }
                    loadGroups()
                }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }

    /** Перевод ребёнка из [from] в [to]: запись в новую группу, потом выписка из старой. */
    fun moveChild(member: GroupMember, from: Group, to: Group) {
        viewModelScope.launch {
            // Enroll runs first and expel second, both inside one runCatching. If expel fails, the
            // enroll has already been made; the error is shown and nothing is reloaded.
            runCatching { api.enroll(to.id, EnrollRequest(member.id, null)); api.expel(from.id, member.id) }
                .onSuccess {
                    _state.update { it.copy(message = "${member.fullName}: теперь в группе «${to.name}»") }
                    // Both groups' members are reloaded with force, which skips the cache check in
                    // loadMembers.
                    loadMembers(from.id, true); loadMembers(to.id, true); loadGroups()
                }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }

    /** Новый телефон входа родителя; возвращает текст ошибки или null. */
    suspend fun setParentPhone(member: GroupMember, phone: String): String? {
        // Returns null on success. Without contactId, no call is made.
        val user = member.contactId ?: return "У ребёнка нет родителя с входом в приложение"
        return runCatching { api.changeLoginPhone(user, phone) }.exceptionOrNull()?.userMessage()
    }

    /** Временный пароль родителю; он покажется один раз. */
    suspend fun resetParentPassword(member: GroupMember): Result<String> {
        val user = member.contactId ?: return Result.failure(IllegalStateException("У ребёнка нет родителя с входом в приложение"))
        // A failure is rethrown as an IllegalStateException carrying the userMessage text, so
        // callers read the error from the exception message.
        return runCatching { resetUserPassword(api, user).password }
            .recoverCatching { throw IllegalStateException(it.userMessage()) }
    }

    /** Напоминание родителям [athleteIds] — об оплате и/или справке; пачками по [REMIND_CHUNK]. */
    fun remindParents(kinds: List<String>, athleteIds: List<String>) {
        // An empty list does nothing.
        if (athleteIds.isEmpty()) return
        _state.update { it.copy(reminding = true) }
        viewModelScope.launch {
            runCatching {
                // For each kind, ids are sent in chunks of REMIND_CHUNK and the sent and already
                // counts are summed; e.g. 25 ids in chunks of 10 make three calls per kind. Any
                // failed call ends the whole run, and nothing is added to reminded.
                kinds.map { kind ->
                    var tally = RemindTally()
                    athleteIds.chunked(REMIND_CHUNK).forEach { chunk ->
                        val r = api.remind(RemindRequest(kind, chunk))
                        tally = RemindTally(tally.sent + r.sent, tally.already + r.already)
                    }
                    kind to tally
                }
            }.onSuccess { tallies ->
                val keys = kinds.flatMap { k -> athleteIds.map { remindKey(today(), k, it) } }
                // reminded gets one key per kind and child, built with today's date. The summary
                // wording depends on whether more than one child was reminded.
                _state.update { it.copy(reminded = it.reminded + keys, message = remindSummary(tallies, athleteIds.size > 1)) }
            }.onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
            _state.update { it.copy(reminding = false) }
        }
    }

    fun remindParent(member: GroupMember, kinds: List<String>) = remindParents(kinds, listOf(member.id))

    /**
     * Sends only payment reminders, one for each member in unpaid.
     */
    fun remindAll(unpaid: List<GroupMember>) = remindParents(listOf("payment"), unpaid.map { it.id })

    /** Фото и видео, отправленные группе (и тренировке). */
    fun loadMedia(groupId: String, sessionId: String? = null, reset: Boolean = false) {
        // Feeds are cached per group-and-session key, and a cached feed is not fetched again
        // unless reset is true. Load failures are ignored.
        val key = MediaTarget(groupId, "", sessionId).feedKey
        if (!reset && key in _state.value.mediaFeed) return
        viewModelScope.launch {
            runCatching { api.mediaList(groupId, sessionId).items }
                .onSuccess { list -> _state.update { it.copy(mediaFeed = it.mediaFeed + (key to list)) } }
        }
    }

    fun openMediaSend(target: MediaTarget) { _state.update { it.copy(mediaSend = MediaSendState(target)) } }

    fun closeMediaSend() { _state.update { it.copy(mediaSend = null) } }

    fun sendMedia(files: List<PickedFile>, text: String) {
        val send = _state.value.mediaSend ?: return
        // Blank text becomes null.
        val job = MediaJob(send.target, files.map { MediaJobItem(it) }, text.trim().ifBlank { null })
        // The send dialog closes and the job is recorded in mediaJobs under its key before the
        // upload starts.
        _state.update { it.copy(mediaSend = null, mediaJobs = it.mediaJobs + (job.key to job)) }
        viewModelScope.launch { runMediaJob(job) }
    }

    /** Повтор упавшей отправки: уже загруженные файлы второй раз не грузятся. */
    fun retryMedia(jobKey: String) {
        // The stored job is set back to Sending with no error and run again. An unknown key does
        // nothing.
        val job = _state.value.mediaJobs[jobKey]?.copy(state = MediaJobState.Sending, error = null) ?: return
        _state.update { it.copy(mediaJobs = it.mediaJobs + (jobKey to job)) }
        viewModelScope.launch { runMediaJob(job) }
    }

    fun revokeMedia(post: MediaPost) {
        viewModelScope.launch {
            runCatching { api.revokeMedia(post.id) }
                .onSuccess {
                    // The post is removed from every cached feed list.
                    _state.update { s -> s.copy(mediaFeed = s.mediaFeed.mapValues { (_, l) -> l.filter { it.id != post.id } }, message = "Убрано") }
                }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }

    /** Чат с родителем ребёнка; [sessionId] — тренировка, о которой речь. */
    fun openChatWith(athleteId: String, name: String, groupName: String?, text: String?, sessionId: String?) {
        // An existing chat row for the athlete is reused. Otherwise a row is built whose name
        // joins the child's name and group name with « · ».
        val row = _state.value.chats.firstOrNull { it.athleteId == athleteId }
            ?: ChatCoachRow(id = athleteId, name = listOfNotNull(name, groupName).joinToString(" · "), athleteId = athleteId, athleteName = name)
        // Messages and send flags are reset before loading, so the previous chat's thread is not
        // shown.
        _state.update { it.copy(chatOpen = row, chatSessionId = sessionId, chatMessages = emptyList(), chatSent = false, chatError = null) }
        loadChat()
        // Non-blank text is sent right away; loading and sending run in separate coroutines.
        if (!text.isNullOrBlank()) sendChat(text)
    }

    fun loadChat() {
        val row = _state.value.chatOpen ?: return
        _state.update { it.copy(chatLoading = true) }
        viewModelScope.launch {
            // Responses are applied only while the same athlete's chat is still open.
            runCatching { api.chatBranch("coach", row.athleteId).items }
                .onSuccess { list -> _state.update { if (it.chatOpen?.athleteId != row.athleteId) it else it.copy(chatMessages = list, chatFailed = false) } }
                .onFailure { error -> _state.update { if (it.chatOpen?.athleteId != row.athleteId) it else it.copy(chatFailed = true, chatError = error.userMessage()) } }
            _state.update { it.copy(chatLoading = false) }
        }
    }

    fun sendChat(text: String) {
        val row = _state.value.chatOpen ?: return
        _state.update { it.copy(chatSending = true, chatError = null) }
        viewModelScope.launch {
            // Sends to row.id when the row has no athleteId, and chatSessionId attaches the
            // session under discussion. Success reloads both the thread and the chat list.
            runCatching { api.chatSend("coach", text.trim(), row.athleteId ?: row.id, _state.value.chatSessionId) }
                .onSuccess { _state.update { it.copy(chatSent = true) }; loadChat(); loadChats() }
                .onFailure { error -> _state.update { it.copy(chatError = error.userMessage()) } }
            _state.update { it.copy(chatSending = false) }
        }
    }

    fun closeChat() { _state.update { it.copy(chatOpen = null, chatSessionId = null, chatSent = false) } }

    /** Переписка с администрацией. */
    fun openStaff() {
        _state.update { it.copy(staffOpen = true, staffLoading = true) }
        viewModelScope.launch {
            // A successful load resets staffUnread to 0.
            runCatching { api.chatStaff().items }
                .onSuccess { list -> _state.update { it.copy(staffMessages = list, staffFailed = false, staffUnread = 0) } }
                .onFailure { error -> _state.update { it.copy(staffFailed = true, staffError = error.userMessage()) } }
            _state.update { it.copy(staffLoading = false) }
        }
    }

    fun sendStaff(text: String) {
        _state.update { it.copy(staffSending = true, staffError = null) }
        viewModelScope.launch {
            // On success staffSent is set, and then openStaff reloads the thread.
            runCatching { api.chatStaffSend(text.trim()) }
                .onSuccess { _state.update { it.copy(staffSent = true) }; openStaff() }
                .onFailure { error -> _state.update { it.copy(staffError = error.userMessage()) } }
            _state.update { it.copy(staffSending = false) }
        }
    }

    /** Коллеги-тренеры для личной переписки. */
    fun loadPeers() {
        _state.update { it.copy(peersLoading = true) }
        viewModelScope.launch {
            // peerUnread is the sum of unread over all peers.
            runCatching { api.chatPeers().items }
                .onSuccess { list -> _state.update { it.copy(peers = list, peersFailed = false, peerUnread = list.sumOf { p -> p.unread }) } }
                .onFailure { error -> _state.update { it.copy(peersFailed = true, peersError = error.userMessage()) } }
            _state.update { it.copy(peersLoading = false) }
        }
    }

    fun openPeer(row: ChatPeerRow?) {
        // Passing null closes the peer chat: the state is cleared and nothing is loaded.
        _state.update { it.copy(peerOpen = row, peerMessages = emptyList(), peerSent = false) }
        row ?: return
        _state.update { it.copy(peerLoading = true) }
        viewModelScope.launch {
            runCatching { api.chatPeer(row.coachId).items }
                .onSuccess { list -> _state.update { if (it.peerOpen?.coachId != row.coachId) it else it.copy(peerMessages = list, peerFailed = false) } }
                .onFailure { error -> _state.update { if (it.peerOpen?.coachId != row.coachId) it else it.copy(peerFailed = true, peerError = error.userMessage()) } }
            _state.update { it.copy(peerLoading = false) }
        }
    }

    fun sendPeer(text: String) {
        val row = _state.value.peerOpen ?: return
        _state.update { it.copy(peerSending = true, peerError = null, peerSent = false) }
        viewModelScope.launch {
            // openPeer resets peerSent to false, so peerSent is set to true only after it runs.
            runCatching { api.chatPeerSend(row.coachId, text.trim()) }
                .onSuccess { openPeer(row); _state.update { it.copy(peerSent = true) } }
                .onFailure { error -> _state.update { it.copy(peerError = error.userMessage()) } }
            _state.update { it.copy(peerSending = false) }
        }
    }

    /** «Не ходят»: пометки по детям и мои сообщения администратору. */
    fun loadAbsence() {
        _state.update { it.copy(absenceLoading = true) }
        viewModelScope.launch {
            // Both lists load one after the other. Flags are keyed by athleteId, and a later flag
            // for the same child replaces an earlier one. On failure the old data is kept.
            runCatching { api.absenceFlags().items.associateBy { it.athleteId } to api.myAbsenceReports().items }
                .onSuccess { (flags, reports) ->
                    _state.update { it.copy(absence = flags, absenceReports = reports, absenceFailed = false) }
                }
                .onFailure { _state.update { it.copy(absenceFailed = true) } }
            _state.update { it.copy(absenceLoading = false) }
        }
    }

    /**
     * Returns a Result so the caller can show the error. On success a message is set and the
     * absence data reloads; failures are rewrapped as IllegalStateException with the userMessage
     * text.
     */
    suspend fun reportAbsence(athleteId: String, note: String?): Result<Unit> =
        runCatching { api.reportAbsence(athleteId, note); Unit }
            .onSuccess {
                _state.update { it.copy(message = "Сообщение ушло администратору, он свяжется с семьёй") }
                loadAbsence()
            }
            .recoverCatching { throw IllegalStateException(it.userMessage()) }

    /**
     * Runs the queue's forgetLost in a coroutine. lostMarks in state then changes through the
     * collector started in init.
     */
    fun forgetLostMarks() { viewModelScope.launch { marks.forgetLost() } }

    fun dismissLostMarks() = forgetLostMarks()

    fun clearMessage() { _state.update { it.copy(message = null, error = null) } }
}
