/*
 * Runs the admin screen: one MutableStateFlow of AdminState holds everything the screen shows, and
 * the UI sees it read-only through state. Each user action launches a coroutine in viewModelScope,
 * calls ApiService inside runCatching, and folds the outcome back with update { copy(...) }.
 * Several integer counters (cardRequest, membersRequest, priceRequest, archiveSeq, searchSeq,
 * twinPairsTicket, firstMonthTicket) are bumped before a load and checked after it, so a slow
 * older response cannot overwrite a newer one. Many successful changes end with refresh(), plus
 * loadArchive() while the archive view is on, so the lists match the server. Failures become text
 * through userMessage and land in one of several message fields, which clearNotes resets together.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.containsFolded
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.core.design.phoneOrContains
import ru.pelvovan.app.core.design.phoneQueryDigits
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.AbsenceResolved
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.EditAthleteRequest
import ru.pelvovan.app.data.remote.EditGroupRequest
import ru.pelvovan.app.data.remote.EnrollRequest
import ru.pelvovan.app.data.remote.FirstMonthChoice
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.IssueSubscriptionRequest
import ru.pelvovan.app.data.remote.LaneShareAnswer
import ru.pelvovan.app.data.remote.MessageRequest
import ru.pelvovan.app.data.remote.MissingRow
import ru.pelvovan.app.data.remote.NewGroupRequest
import ru.pelvovan.app.data.remote.NewStaffRequest
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.SlotRequest
import ru.pelvovan.app.data.remote.StaffCertificate
import ru.pelvovan.app.data.remote.StaffMember
import ru.pelvovan.app.data.remote.StaffReviewRequest
import ru.pelvovan.app.data.remote.StartDateRequest
import ru.pelvovan.app.data.remote.Summary
import ru.pelvovan.app.data.remote.TwinCandidate
import ru.pelvovan.app.data.remote.TwinPair
import ru.pelvovan.app.data.remote.answerPhotoConsent
import ru.pelvovan.app.data.remote.athleteStartDate
import ru.pelvovan.app.data.remote.changeAthleteOwner
import ru.pelvovan.app.data.remote.changeStartDate
import ru.pelvovan.app.data.remote.clearAthleteHistory
import ru.pelvovan.app.data.remote.groupsCsv
import ru.pelvovan.app.data.remote.lanesShortAsk
import ru.pelvovan.app.data.remote.poolSettings
import ru.pelvovan.app.data.remote.replyToClient
import ru.pelvovan.app.data.remote.resetUserPassword
import ru.pelvovan.app.data.remote.resolveAbsence
import ru.pelvovan.app.data.remote.sameChild
import ru.pelvovan.app.data.remote.twinCheck
import ru.pelvovan.app.data.remote.twinConflict
import ru.pelvovan.app.data.remote.twinPairs
import ru.pelvovan.app.data.remote.twinsDifferent
import ru.pelvovan.app.data.remote.unreadNotifications
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.data.remote.overlapAsk
import ru.pelvovan.app.data.remote.resolveAbsence
import ru.pelvovan.app.data.remote.twinConflict
import ru.pelvovan.app.ui.common.recountDoneText
import ru.pelvovan.app.ui.common.rejectDoneText
import ru.pelvovan.app.ui.common.reviewDoneText

/**
 * Holds the result of one refresh() pass. It is built inside a single runCatching block, so all
 * lists are published together in one state update. missingLoaded records whether the missing list
 * really came from the server or is the empty fallback.
 */
internal class Loaded(
    val summary: Summary,
    val pending: List<Certificate>,
    val clients: List<ClientRow>,
    val groups: List<Group>,
    val requests: List<PoolRequest>,
    val returned: List<PoolRequest>,
    val staff: List<StaffMember>,
    val missing: List<MissingRow>,
    val missingLoaded: Boolean
)

/** Панель администратора. */
class AdminViewModel(internal val api: ApiService) : ViewModel() {
    /**
     * Bumped by every loadArchive call. A response is applied only while this still equals the
     * value taken when its request started, so the latest archive search wins.
     */
    private var archiveSeq = 0

    // Номер текущего запроса карточки: ответ устаревшего запроса отбрасывается.
    internal var cardRequest = 0

    /**
     * Bumped when the first-month dialog opens, is confirmed for an approval, or is closed, and
     * whenever a card-bound dialog goes away with its card. The current value is handed to the
     * background first-month tasks together with the work they run.
     */
    internal var firstMonthTicket = 0

    /** Самая поздняя загрузка версии группы побеждает. */
    internal var membersRequest = 0

    /** Номер последнего запроса цены: ответы на устаревшие запросы отбрасываются. */
    internal var priceRequest = 0

    // Защита от повторного запуска ручного пересчёта справки.
    internal var recountBusy = false

    /**
     * Bumped by each search call. Only the response carrying the newest number may change clients,
     * clientsLoaded or searchError.
     */
    private var searchSeq = 0

    // version counter for twin-pair loading — only the latest
    // loadTwinPairs result is applied
    internal var twinPairsTicket = 0

    /**
     * The single source of screen state. Within this class every change goes through update with
     * copy. update re-applies the lambda to the latest value, so changes from parallel coroutines
     * are not lost.
     */
    internal val _state = MutableStateFlow(AdminState())

    /**
     * The read-only view of _state that the UI collects. Writes happen only through the view
     * model's methods.
     */
    val state: StateFlow<AdminState> = _state.asStateFlow()

    /**
     * Creating the view model starts the full load and the current-user load. refresh() also
     * starts the unread-count and pending-profile loads, so several requests run in parallel from
     * the start.
     */
    init {
        refresh()
        loadMe()
    }

    /**
     * Kept in Compose state rather than in AdminState, so only composables that read it recompose
     * when it changes. Only this class writes it. It grows through openFile and markSeen, and
     * nothing in this class removes entries.
     */
    var seenFiles: Set<String> by mutableStateOf(emptySet())
        private set

    /** Ключи пар, отмеченных как «это разные дети». */
    internal var markedDifferent = setOf<String>()

    /** Ключи пар, для которых запрос уже отправлен. */
    private var differentInFlight = setOf<String>()

    // Reloads the access-request queue; on failure the current list is kept.
    fun refreshRequests() {
        // A failure is ignored on purpose: the queue keeps its previous items and no error is
        // shown.
        viewModelScope.launch {
            runCatching { api.requests().items }
                .onSuccess { items -> _state.update { it.copy(requests = items) } }
        }
    }

    // Resets the state to loading, fetches the admin data in one coroutine and publishes either
    // the loaded data or an error message; the unread and pending-profile loads start right away.
    fun refresh() {
        // loading is raised and the old error cleared before the coroutine starts, so the UI shows
        // progress at once, even before the first request leaves.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // summary, pending certificates, clients, groups and requests are fetched one after
            // another. If any of these five throws, the whole block fails, nothing is published
            // except the error, and the previous lists stay on screen. The three calls that follow
            // are each wrapped on their own and fall back to empty lists.
            runCatching {
                val summary = api.summary()
                val pending = api.pendingCertificates().items
                val clients = api.clients(null).items
                val groups = api.groups().items
                val requests = api.requests().items
                // Ошибка загрузки возвращённых заявок не роняет весь экран — берём пустой список.
                val returned = runCatching { api.requestsByStatus("returned").items }
                    .getOrDefault(emptyList())
                // Список сотрудников; при ошибке — пустой.
                val staff = runCatching { api.staff().items }.getOrDefault(emptyList())
                // Свод «не допущены»: при неудаче — пустой список и missingLoaded = false,
                // общий state остальных вкладок не страдает.
                val missingResult = runCatching { api.missing().items }
                // missingResult.isSuccess travels with the list, so the UI can tell "nobody is
                // missing" apart from "the missing list could not be loaded".
                Loaded(summary, pending, clients, groups, requests, returned, staff,
                    missingResult.getOrDefault(emptyList()), missingResult.isSuccess)
            }.onSuccess { l ->
                _state.update { it.copy(
                    loading = false,
                    summary = l.summary,
                    pending = l.pending,
                    clients = l.clients,
                    allClients = l.clients,
                    clientsLoaded = true,
                    groups = l.groups,
                    requests = l.requests,
                    returned = l.returned,
                    staff = l.staff,
                    missing = l.missing,
                    missingLoaded = l.missingLoaded,
                ) }
            }.onFailure { e ->
                _state.update { it.copy(
                    loading = false,
                    error = e.userMessage(),
                ) }
            }
        }
        // Started outside the main coroutine, so the unread badge and the pending-profile count
        // neither wait for the full load nor fail with it.
        loadUnread()
        loadPendingProfiles()
    }

    /**
     * Reads only pendingProfiles from the pool settings. On failure the previous count stays.
     */
    private fun loadPendingProfiles() {
        viewModelScope.launch {
            runCatching { api.poolSettings().pendingProfiles }
                .onSuccess { n -> _state.update { it.copy(pendingProfiles = n) } }
        }
    }

    /** Записывает число ожидающих профилей в состояние без запроса. */
    fun notePendingProfiles(count: Int) = _state.update { it.copy(pendingProfiles = count) }

    /** Лента уведомлений открыта — непрочитанного в ней больше нет. */
    fun notificationsSeen() = _state.update { it.copy(unreadCount = 0) }

    /**
     * Refreshes just the summary block without touching the lists. Errors are swallowed and the
     * old summary stays.
     */
    fun reloadSummary() { viewModelScope.launch { runCatching { api.summary() } .onSuccess { s -> _state.update { it.copy(summary = s) } } } }

    /**
     * Replaces the visible clients with the unfiltered list from the server. allClients and
     * clientsLoaded are left as they are, and a failure keeps the current list.
     */
    fun loadAllClients() { viewModelScope.launch { runCatching { api.clients(null).items } .onSuccess { list -> _state.update { it.copy(clients = list) } } } }

    /**
     * Sets the notification badge count. A failure keeps the old value. notificationsSeen zeroes
     * the count locally without a request.
     */
    private fun loadUnread() { viewModelScope.launch { runCatching { api.unreadNotifications() }.onSuccess { count -> _state.update { it.copy(unreadCount = count) } } } }

    /**
     * Stores the signed-in user in me. A failure leaves me unchanged, with no error shown.
     */
    private fun loadMe() { viewModelScope.launch { runCatching { api.me() }.onSuccess { u -> _state.update { it.copy(me = u) } } } }

    /**
     * The toast reports sessionsCreated, the number of calendar sessions the server made for the
     * new slot. slotAction then reloads the group.
     */
    fun addSlot(groupId: String, weekday: Int, time: String) = slotAction(groupId) {
        val r = api.addSlot(groupId, SlotRequest(weekday, time)); "Тренировка добавлена, создана в календаре: ${r.sessionsCreated}"
    }

    /**
     * Moves a slot to a new weekday and time. When the server notified anybody, the toast includes
     * the count, and plural picks the word form for that number.
     */
    fun moveSlot(groupId: String, slotId: String, weekday: Int, time: String) =
        slotAction(groupId) {
            val r = api.moveSlot(slotId, SlotRequest(weekday, time))
            if (r.notified > 0) {
                "Время изменено, предупреждено " + plural(r.notified, "человек", "человека", "человек")
            } else {
                "Время изменено"
            }
        }

    /**
     * Same shape as moveSlot: the text depends on whether r.notified is above zero.
     */
    fun removeSlot(groupId: String, slotId: String) =
        slotAction(groupId) {
            val r = api.removeSlot(slotId)
            if (r.notified > 0) {
                "Тренировка убрана, предупреждено " + plural(r.notified, "человек", "человека", "человек")
            } else {
                "Тренировка убрана из расписания"
            }
        }

    /**
     * Shared runner for slot edits. The block performs the call and returns the toast text. On
     * success the toast is shown and reloadOpenGroup pulls the fresh group list. On failure the
     * error also goes to toast, not to error, so slot edits report through one channel either way.
     */
    private fun slotAction(groupId: String, block: suspend () -> String) {
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess { text ->
                    _state.update { it.copy(toast = text) }
                    reloadOpenGroup(groupId)
                }
                .onFailure { e -> _state.update { it.copy(toast = userMessage(e)) } }
        }
    }

    /**
     * The ViewedFile with loading = true is published at once, so the viewer opens with a spinner.
     * The same object is later compared by reference (!==), so even an equal copy put there by a
     * second openFile counts as a different viewing.
     */
    fun openFile(id: String, title: String) {
        val opened = ViewedFile(id, title, true)
        _state.update { it.copy(viewing = opened) }
        viewModelScope.launch {
            // fileBytes returns a pair that is destructured into the bytes and their MIME type.
            runCatching { api.fileBytes(id) }
                .onSuccess { (bytes, mime) ->
                    _state.update {
                        // If closeFile or another openFile ran during the download, the bytes are
                        // dropped. The id below is still marked seen.
                        if (it.viewing !== opened) it else it.copy(viewing = opened.copy(loading = false, bytes = bytes, mime = mime))
                    }
                    seenFiles = seenFiles + id
                }
                .onFailure { e ->
                    // Не удалось загрузить — закрываем просмотр и показываем ошибку.
                    _state.update { if (it.viewing !== opened) it else it.copy(viewing = null, toast = userMessage(e)) }
                }
        }
    }

    /**
     * Setting viewing to null also makes any download still running for the old file drop its
     * result, because the reference check in openFile no longer matches.
     */
    fun closeFile() = _state.update { it.copy(viewing = null) }

    /**
     * Marks an arbitrary key as seen without downloading anything. The key shares one set with
     * file ids.
     */
    fun markSeen(key: String) {
        seenFiles = seenFiles + key
    }

    /**
     * Bumping cardRequest first makes any card load already in flight stale. The old card, fees
     * and attendance are cleared so they do not show while the new card loads. cardNote and the
     * save flags are left as they are; only closeCard resets them.
     */
    fun openCard(athleteId: String) {
        cardRequest++
        val request = cardRequest
        _state.update {
            it.copy(
                card = null,
                cardLoading = true,
                cardError = null,
                cardFees = null,
                cardAttendance = null,
            )
        }
        // A response for a card closed or reopened meanwhile is dropped by openCardLoad.
        viewModelScope.launch { openCardLoad(request, athleteId) }
    }

    /**
     * Bumping cardRequest makes an in-flight card load stale, then every card-specific field is
     * reset in one update.
     */
    fun closeCard() {
        cardRequest++
        // Диалог «первый месяц», открытый из карточки, закрывается вместе с ней.
        if (_state.value.firstMonth?.target is FirstMonthTarget.Card) {
            // The ticket is bumped only when the open first-month dialog belongs to the card. An
            // approval dialog opened from the queue survives closing the card, and its pending
            // work stays current.
            firstMonthTicket++
        }
        _state.update {
            // A dialog whose target is the card is dropped, and any other dialog is kept as is.
            val f = it.firstMonth?.takeUnless { m -> m.target is FirstMonthTarget.Card }
            it.copy(
                card = null,
                cardLoading = false,
                cardError = null,
                firstMonth = f,
                cardFees = null,
                cardAttendance = null,
                cardNote = null,
                cardSaving = false,
                cardSaveError = null,
            )
        }
    }

    /**
     * Blank text returns before any request. The text is trimmed before sending. On success info
     * shows resp.sent, the number of recipients, with the word form from plural. A failure goes to
     * error.
     */
    fun sendMessage(target: String, text: String, groupId: String?, athleteId: String?) {
        if (text.isBlank()) return
        viewModelScope.launch {
            runCatching {
                api.sendMessage(
                    MessageRequest(target, groupId, athleteId, text.trim()),
                )
            }.onSuccess { resp ->
                _state.update {
                    it.copy(
                        info = "Отправлено: " + plural(resp.sent, "получателю", "получателям", "получателям"),
                    )
                }
            }.onFailure {
                _state.update { s -> s.copy(error = userMessage(it)) }
            }
        }
    }

    /**
     * Launches the suspend decide overload. Note that its parameters come in a different order
     * there: approved, firstMonth, request, note, twin, amount, split.
     */
    fun decide(
        request: PoolRequest,
        approved: Boolean,
        note: String? = null,
        amount: Int? = null,
        firstMonth: FirstMonthChoice? = null,
        twin: String? = null,
        split: DisputeAgreement? = null,
    ) {
        viewModelScope.launch { decide(approved, firstMonth, request, note, twin, amount, split) }
    }

    /**
     * Closes a dispute without changes. On success a DecidedRow is added to decidedNow so the row
     * shows as handled at once, then the queue reloads. A failure goes through decisionFailed
     * without a retry, so it always ends as a plain error, with a reload when it was a twin
     * conflict.
     */
    fun closeDispute(request: PoolRequest) {
        viewModelScope.launch {
            runCatching { api.closeRequest(request.id) }
                .onSuccess {
                    _state.update { s ->
                        s.copy(
                            decidedNow = s.decidedNow + DecidedRow(
                                request.who, kindShort(request.kind), "закрыто", true,
                            ),
                            info = "Спор закрыт без изменений",
                        )
                    }
                    refresh()
                    // refresh() only launches a coroutine, so archiveMode here is read from the
                    // current state and is not affected by the reload that just started.
                    if (_state.value.archiveMode) loadArchive()
                }
                .onFailure { decisionFailed(it) }
        }
    }

    /**
     * Reports back only through onDone: null on success, otherwise the error text. A blank
     * userMessage is replaced with a fixed retry hint, so the caller always gets something to
     * show. The success note goes to debugNotice.
     */
    fun writeToFamily(clientId: String, text: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            runCatching { api.replyToClient(clientId, text) }
                .onSuccess {
                    _state.update { it.copy(debugNotice = "Сообщение ушло семье — ответ придёт в «Чаты»") }
                    onDone(null)
                }
                .onFailure { e ->
                    val msg = e.userMessage()
                    onDone(if (msg.isBlank()) "Сообщение не ушло — попробуйте ещё раз" else msg)
                }
        }
    }

    /**
     * Resolves an absence request with the chosen outcome and optional note. The server's
     * outcomeTitle names the result and falls back to a fixed word when it is null.
     */
    fun resolveAbsence(request: PoolRequest, outcome: String, note: String?) {
        viewModelScope.launch {
            runCatching { api.resolveAbsence(request.id, outcome, note) }
                .onSuccess { resolved: AbsenceResolved ->
                    val title = resolved.outcomeTitle ?: "разобрано"
                    // The DecidedRow result is the title with a lowercased first letter, for
                    // example "Принято" becomes "принято". The full title goes into debugNotice
                    // with the note that the coach got an answer.
                    _state.update { s ->
                        val move = title + " — ответ ушёл тренеру"
                        s.copy(
                            decidedNow = s.decidedNow + DecidedRow(
                                who = request.who,
                                verb = kindShort(request.kind),
                                result = title.replaceFirstChar { it.lowercase() },
                                ok = true
                            ),
                            debugNotice = move
                        )
                    }
                    refresh()
                    // Если это происходило из архива — обновить и его.
                    if (_state.value.archiveMode) loadArchive()
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.userMessage()) }
                    // The queue reloads on failure too, so a request already handled elsewhere
                    // disappears instead of staying clickable.
                    refresh()
                }
        }
    }

    /**
     * Решение не прошло. Если сервер нашёл занятие-близнеца и есть что повторить
     * (в режиме архива), показываем отдельный вопрос; при «да» решение повторяется
     * с признаком «это разные поездки». Иначе — сообщение об ошибке, а при
     * близнеце ещё и перезагрузка.
     */
    internal suspend fun decisionFailed(e: Throwable, retry: TwinRetry? = null) {
        // twinConflict turns the error into a twin-conflict message, or null when the error is
        // something else. A non-null value is what marks the twin case below.
        val twin = e.twinConflict()
        // All three are required: a twin conflict, a retry to repeat, and the archive view being
        // open. Callers that pass no retry, such as closeDispute, always fall through to the plain
        // error.
        if (twin != null && retry != null && _state.value.archiveMode) {
            _state.update {
                it.copy(
                    twinRetry = retry.copy(message = twin),
                )
            }
            return
        }
        // Shows the twin message when there is one, otherwise the general error text. Only the
        // twin case reloads the queue.
        _state.update { it.copy(error = twin ?: userMessage(e)) }
        if (twin != null) refresh()
    }

    /** «Да» в подтверждении близнеца: повторить решение с признаком «разные». */
    fun approveTwinRetry() {
        // twinRetry is cleared before resubmitting, so a second tap finds null and returns. The
        // retry is routed like the first attempt: coach-made requests go through approveCoach, the
        // rest through decide, both with twin = "different".
        val rt = _state.value.twinRetry ?: return
        _state.update { it.copy(twinRetry = null) }
        if (rt.request.byCoach)
            approveCoach(rt.request, rt.familyUserId, rt.firstMonth, twin = "different")
        else
            decide(
                rt.request, true, rt.note, firstMonth = rt.firstMonth,
                twin = "different",
            )
    }

    /**
     * Dismisses the twin question without repeating the decision.
     */
    fun closeTwinRetry() = _state.update { it.copy(twinRetry = null) }

    /** Подтвердить обе стороны по записи зовущей (с семьёй, если она указана). */
    fun approveCoach(
        request: PoolRequest,
        familyUserId: String?,
        firstMonth: FirstMonthChoice? = null,
        twin: String? = null,
    ) {
        // Thin launcher for approveCoachTask. The argument order there is firstMonth, request,
        // familyUserId, twin.
        viewModelScope.launch { approveCoachTask(firstMonth, request, familyUserId, twin) }
    }

    /**
     * Одобрение: сначала — вопрос про первый месяц, если нужен; без вопроса —
     * сразу decide. Для записи зовущей — approveCoach.
     */
    fun askFirstMonth(
        request: PoolRequest,
        confirmed: Boolean,
        familyUserId: String? = null,
        reconsider: Boolean = false,
        twin: String? = null,
    ) {
        // When the request does not ask about the first month, it is approved at once by the same
        // coach/direct split that approveAsBefore uses, and the dialog never opens.
        val asks = request.asksFirstMonth
        if (!asks) {
            if (request.byCoach) approveCoach(request, familyUserId, twin = twin)
            else decide(request, true, twin = twin)
            return
        }
        // The target keeps everything needed to finish the approval later: request, family user,
        // reconsider flag and twin answer.
        val target = FirstMonthTarget.Approve(request, familyUserId, reconsider, twin)
        // Pre-increment, so this dialog gets a fresh ticket and every earlier one becomes stale.
        val ticket = ++firstMonthTicket
        _state.update {
            it.copy(firstMonth = FirstMonthAsk(target = target))
        }
        // The dialog is already open and empty (no facts yet) while runFirstMonthRequest loads its
        // data. The confirmed flag is passed only to that task.
        viewModelScope.launch { runFirstMonthRequest(ticket, request, familyUserId, target, confirmed) }
    }

    /** Одобрить без выбора первого месяца. */
    internal fun approveAsBefore(target: FirstMonthTarget.Approve) {
        if (target.request.byCoach) approveCoach(target.request, target.familyUserId, twin = target.twin)
        else decide(target.request, true, twin = target.twin)
    }

    /** Старый сервер не принимает выбор первого месяца — одобряем как раньше. */
    fun confirmFirstMonthOldServer() {
        // The question is cleared before approving, so a repeated tap finds null and does nothing.
        val target = _state.value.firstMonthOldServer ?: return
        _state.update { it.copy(firstMonthOldServer = null) }
        approveAsBefore(target)
    }

    /**
     * Dismisses the old-server question, leaving the request unapproved.
     */
    fun closeFirstMonthOldServer() = _state.update { it.copy(firstMonthOldServer = null) }

    /**
     * Подтверждение выбора «первого месяца». Для одобрения заявки форма закрывается и решение
     * отправляется (через тренера или напрямую), для карточки атлета первый месяц выдаётся.
     */
    fun confirmFirstMonth(choice: FirstMonthChoice) {
        // No open dialog means nothing to confirm.
        val ask = _state.value.firstMonth ?: return
        // Пока данные формы не загружены, идёт запрос или открыт выбор — ничего не делаем.
        if (ask.busy || ask.facts == null) return
        // The target decides the path: an approval is finished here, while a card issues the first
        // month and keeps the dialog open as busy.
        val target = ask.target
        when (target) {
            is FirstMonthTarget.Approve -> {
                // The ticket is bumped and the dialog closed before the approval is sent, so any
                // dialog load still running can no longer write into a dialog that is gone.
                firstMonthTicket++
                _state.update { it.copy(firstMonth = null) }
                if (target.request.byCoach) approveCoach(target.request, target.familyUserId, choice, target.twin)
                else decide(target.request, true, firstMonth = choice, twin = target.twin)
            }
            is FirstMonthTarget.Card -> issueCardFirstMonth(target, choice)
        }
    }

    /**
     * Закрывает форму «первый месяц», если по ней сейчас не идёт запрос.
     */
    fun closeFirstMonth() {
        // A busy dialog cannot be closed, so an issue that is running keeps its dialog to report
        // into. Closing also bumps the ticket, which makes pending dialog work stale.
        val ask = _state.value.firstMonth
        if (ask?.busy == true) return
        firstMonthTicket++
        _state.update { it.copy(firstMonth = null) }
    }

    /**
     * Скрывает сообщение о неудаче «первого месяца».
     */
    fun closeFirstMonthFailed() {
        // Clears only the first-month failure note; the dialog itself is not touched.
        _state.update { it.copy(firstMonthFailed = null) }
    }

    /**
     * Открывает форму «первый месяц» для атлета из открытой карточки и запускает загрузку данных
     * для неё.
     */
    fun askCardFirstMonth() {
        // Needs an open card. The ticket is bumped before the dialog opens, and its value goes to
        // askCardFirstMonthTask with the target.
        val card = _state.value.card ?: return
        firstMonthTicket++
        val id = firstMonthTicket
        // Group names are joined with ", ". For example groups "Дельфины" and "Старт" give
        // "Дельфины, Старт", and an athlete with no groups gives "", which becomes null.
        val catName = card.groups.joinToString(", ") { it.name }.ifBlank { null }
        val target = FirstMonthTarget.Card(card.athlete.id, card.athlete.name, catName, card.athlete.contactName)
        _state.update { it.copy(firstMonth = FirstMonthAsk(target = target)) }
        viewModelScope.launch { askCardFirstMonthTask(id, target) }
    }

    /**
     * Запрашивает дату старта атлета из открытой карточки. Ответ применяется, только если карточка
     * этого атлета всё ещё открыта; ошибка показывается в любом случае.
     */
    fun askStartDate() {
        // Needs an open card, and a running start-date request or save blocks a second one.
        val card = _state.value.card ?: return
        if (_state.value.startDateBusy) return

        // Busy is raised and the old inline error cleared before the request starts.
        _state.update { it.copy(startDateBusy = true, startDateError = null) }
        val id = card.athlete.id
        viewModelScope.launch {
            // The athlete id is captured now and compared with the card's id when the answer
            // arrives. If another card was opened meanwhile, only the busy flag is cleared and the
            // dialog does not open.
            runCatching { api.athleteStartDate(id) }
                .onSuccess { facts ->
                    _state.update { state ->
                        if (state.card?.athlete?.id != id) state.copy(startDateBusy = false)
                        else state.copy(startDateAsk = facts, startDateBusy = false)
                    }
                }
                .onFailure { e ->
                    _state.update { state ->
                        state.copy(startDateBusy = false, error = e.userMessage())
                    }
                }
        }
    }

    /** Save the chosen first start date with the given amounts. Does nothing when no start-date
     * dialog is open or a save is already running. On success the dialog closes, a done note is
     * shown, and the open card reloads if it belongs to this athlete. A failure shows as inline
     * text and leaves the dialog open. */
    fun saveStartDate(date: String, amounts: Map<String, Double>) {
        // The athlete comes from the open dialog (ask.athleteId), not from the card, so the save
        // targets the athlete the dialog was opened for.
        val ask = _state.value.startDateAsk ?: return
        if (_state.value.startDateBusy) return
        _state.update { it.copy(startDateBusy = true, startDateError = null) }
        viewModelScope.launch {
            runCatching {
                // amounts maps keys to sums and is sent as is with the chosen date.
                api.changeStartDate(ask.athleteId, StartDateRequest(date, amounts))
            }.onSuccess { done ->
                _state.update {
                    it.copy(
                        // Take the facts from the response, falling back to the current ones.
                        cardStartDate = done.facts ?: it.cardStartDate,
                        startDateBusy = false,
                        startDateAsk = null,
                        startDateDoneNote = startDateDoneWords(ask.child ?: "", done),
                    )
                }
                // The card is read after the update. A different card opened in the meantime is
                // not reloaded.
                if (_state.value.card?.athlete?.id == ask.athleteId) openCard(ask.athleteId)
            }.onFailure { e ->
                _state.update { it.copy(startDateBusy = false, startDateError = userMessage(e)) }
            }
        }
    }

    /** Close the start-date dialog, unless a save is still running. */
    fun closeStartDate() {
        // While a save runs the dialog stays open, so its result and inline error have somewhere
        // to appear.
        if (_state.value.startDateBusy) return
        _state.update { it.copy(startDateAsk = null, startDateError = null) }
    }

    /** Marks the first-month dialog busy, then issues [choice] for the card in the background. */
    private fun issueCardFirstMonth(target: FirstMonthTarget.Card, choice: FirstMonthChoice) {
        // Takes the current ticket without bumping it. Closing the dialog, or opening a new one,
        // changes the ticket while the issue runs.
        val ticket = firstMonthTicket
        // busy makes closeFirstMonth and confirmFirstMonth ignore taps until the issue finishes,
        // and the old dialog error is cleared.
        _state.update { it.copy(firstMonth = it.firstMonth?.copy(busy = true, error = null)) }
        viewModelScope.launch {
            // Calls the suspend overload with the ticket, the target and the choice.
            issueCardFirstMonth(ticket, target, choice)
        }
    }

    /**
     * The note is trimmed before sending. The confirmation text depends on who filed the request:
     * a coach or a parent.
     */
    fun returnRequest(request: PoolRequest, note: String) {
        viewModelScope.launch {
            runCatching { api.returnRequest(request.id, note.trim()) }
                .onSuccess {
                    val who = if (request.byCoach) "Вернули тренеру на исправление. Он увидит комментарий." else "Вернули на исправление. Родитель увидит комментарий."
                    // The row is recorded as handled with ok = true even though the request only
                    // went back for correction.
                    _state.update { it.copy(decidedNow = it.decidedNow + DecidedRow(request.who, kindShort(request.kind), "на исправлении", true), message = who) }
                    refresh(); if (_state.value.archiveMode) loadArchive()
                }
                .onFailure { _state.update { s -> s.copy(error = it.userMessage()) } }
        }
    }

    /** «Это один ребёнок» — перепривязывает родителя к уже существующей карточке.
     *  При успехе обновляем список.
     *  Логика на бэке; клиент только показывает исход простыми словами. */
    fun sameChild(request: PoolRequest, twin: TwinCandidate) {
        // Rejects the request as a duplicate of an existing athlete. The server reports whether
        // the card from the request was archived and whether the families were linked.
        viewModelScope.launch {
            runCatching { api.sameChild(request.id, twin.athleteId) }
                .onSuccess { result ->
                    val parts = listOfNotNull(
                        if (result.archived != null) "карточка из заявки в архиве" else null,
                        if (result.familyLinked) "родители теперь одна семья"
                        else null,
                    )
                    val tail = if (parts.isEmpty()) "" else ": ${parts.joinToString(", ")}"
                    val who = request.who
                    val notice = if (request.byCoach) "Тренер увидит объяснение." else "Родителю придёт объяснение."
                    // The DecidedRow uses ok = false because the request counts as rejected. The
                    // text goes to okMessage, not to info.
                    _state.update {
                        it.copy(
                            decidedNow = it.decidedNow + DecidedRow(
                                request.who,
                                kindShort(request.kind),
                                "дубль, отклонено",
                                false,
                            ),
                            okMessage = "Отклонено — $who уже есть в бассейне$tail. $notice",
                        )
                    }
                    refresh()
                }
                .onFailure { throwable ->
                    _state.update { it.copy(errorMessage = throwable.userMessage()) }
                    // The queue reloads on failure too, so the screen follows the server even when
                    // the call failed. The error goes to errorMessage.
                    refresh()
                }
        }
    }

    /**
     * Bumps the ticket and shows the loading flag. Only the coroutine holding the latest ticket
     * may clear the flag or write the pairs.
     */
    fun loadTwinPairs() {
        twinPairsTicket++
        val ourTicket = twinPairsTicket
        _state.update { it.copy(twinPairsLoading = true) }
        viewModelScope.launch {
            val result = runCatching { api.twinPairs() }
            // discard result if a newer loadTwinPairs was started
            if (twinPairsTicket != ourTicket) return@launch
            // A failure keeps the previous twinPairs and only ends loading, with the error in
            // errorMessage.
            result.onSuccess { pairs ->
                    _state.update { it.copy(twinPairs = pairs, twinPairsLoading = false) }
                }
                .onFailure { throwable ->
                    _state.update { it.copy(twinPairsLoading = false, errorMessage = throwable.userMessage()) }
                }
        }
    }

    /** Отмечает пару как разных детей и убирает её из списка двойников. */
    fun markTwinsDifferent(pair: TwinPair) {
        // A pair whose request is still running is ignored, so double taps send one request per
        // key.
        if (pair.key in differentInFlight) return
        differentInFlight = differentInFlight + pair.key
        viewModelScope.launch {
            runCatching { api.twinsDifferent(pair.a.athleteId, pair.b.athleteId) }
                .onSuccess {
                    // On success the key is remembered in markedDifferent, and the pair is removed
                    // from the shown list locally, without reloading the pairs.
                    markedDifferent = markedDifferent + pair.key
                    _state.update { s ->
                        s.copy(
                            twinPairs = s.twinPairs?.filterNot { it.key == pair.key },
                            message = "Запомнили: это разные дети",
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
            // runCatching catches the failure, so this line runs after both outcomes and the key
            // can be sent again later.
            differentInFlight = differentInFlight - pair.key
        }
    }

    /** Открывает пустую форму новой группы и грузит список тренеров. */
    fun openNewGroup() {
        // The form opens empty right away; the coach list arrives later through loadCoaches.
        _state.update { it.copy(newGroup = NewGroupForm()) }
        loadCoaches()
    }

    fun loadCoaches() {
        viewModelScope.launch {
            // Keeps only staff whose roles include "coach". A failure keeps the old list and shows
            // the error.
            runCatching { api.staff().items.filter { "coach" in it.roles } }
                .onSuccess { list -> _state.update { it.copy(coaches = list) } }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun closeNewGroup() = _state.update { it.copy(newGroup = null) }

    /**
     * change runs only when the form is open; with no form the update keeps newGroup null.
     */
    fun editNewGroup(change: (NewGroupForm) -> NewGroupForm) =
        _state.update { s -> s.copy(newGroup = s.newGroup?.let(change)) }

    // Добавление тренера прямо из формы новой группы: после успеха
    // сразу подставляем его в форму группы, чтобы не уходить с формы.
    // Новый тренер находится в списке персонала по последним 10 цифрам телефона.
    fun addCoachFromGroup(last: String, first: String, phone: String) {
        // Needs the new-group form. addingCoach stays true until the call and the staff reload
        // both finish.
        val form = _state.value.newGroup ?: return
        _state.update { it.copy(newGroup = form.copy(addingCoach = true)) }
        viewModelScope.launch {
            val result = runCatching {
                // The phone is converted by phoneForServer before sending, and the role is fixed
                // to "coach". The fresh coach list is loaded in the same block, so a failed reload
                // counts as a failure even though the coach was created.
                api.addStaff(NewStaffRequest(phone = phoneForServer(phone), lastName = last, firstName = first, role = "coach"))
                api.staff().items.filter { it.roles.contains("coach") }
            }
            result.onSuccess { coaches ->
                val added: StaffMember? = coaches.firstOrNull { it.phone?.endsWith(phone.takeLast(10)) == true }
                _state.update { s ->
                    s.copy(
                        coaches = coaches,
                        newGroup = s.newGroup?.copy(
                            coachId = added?.id ?: s.newGroup.coachId,
                            addingCoach = false
                        ),
                        snackbar = "Тренер заведён, пароль по умолчанию"
                    )
                }
            }.onFailure { e ->
                val detail = e.userMessage()
                _state.update {
                    it.copy(newGroup = it.newGroup?.copy(addingCoach = false), error = detail)
                }
            }
        }
    }

    /**
     * Needs an open form. saving is raised on the form copy taken here.
     */
    fun saveNewGroup() {
        val form = _state.value.newGroup ?: return
        _state.update { it.copy(newGroup = form.copy(saving = true)) }
        viewModelScope.launch {
            runCatching {
                // Name trimmed, years sorted, capacity parsed with toIntOrNull, so non-numeric
                // input is sent as null. Horizon example: slots on Monday and Thursday give 8
                // weeks; two slots both on Monday, or slots on three days, give 12.
                api.createGroup(
                    NewGroupRequest(
                        name = form.name.trim(),
                        discipline = form.discipline,
                        levels = form.years.sorted(),
                        coachId = form.coachId,
                        capacity = form.capacity.toIntOrNull(),
                        // Two distinct weekdays give 8 weeks, anything else 12.
                        horizonWeeks = if (form.slots.map { it.weekday }.distinct().size == 2) 8 else 12,
                        slots = form.slots.map { SlotRequest(it.weekday, it.time) },
                    ),
                )
            }
                .onSuccess {
                    // The form closes only on success. On failure it stays with saving = false so
                    // the entered data is not lost.
                    _state.update { s -> s.copy(newGroup = null, message = "Группа заведена — можно записывать") }
                    refresh()
                }
                .onFailure { e ->
                    _state.update { s ->
                        s.copy(
                            newGroup = s.newGroup?.copy(saving = false),
                            errorMessage = e.userMessage(),
                        )
                    }
                }
        }
    }

    /**
     * Needs an open group, whose value is captured before the call. On success openGroup reloads
     * members and details for that group, and refresh updates the lists. The error goes to
     * lastActionError.
     */
    fun expel(member: GroupMember) {
        val openGroup = _state.value.openGroup ?: return
        viewModelScope.launch {
            runCatching { api.expel(openGroup.id, member.id) }
                .onSuccess {
                    _state.update { it.copy(notice = "${member.name} больше не в группе") }
                    openGroup(openGroup)
                    refresh()
                }
                .onFailure { e ->
                    _state.update { it.copy(lastActionError = e.userMessage()) }
                }
        }
    }

    /**
     * Enrolls an athlete into the group that is open when the call starts.
     */
    fun enroll(
        athleteId: String,
        ignoreAge: Boolean = false,
    ) {
        val openGroup = _state.value.openGroup ?: return
        viewModelScope.launch {
            runCatching {
                // The age override is only sent when it is set
                api.enroll(openGroup.id, EnrollRequest(athleteId, if (ignoreAge) true else null))
            }
                .onSuccess {
                    _state.update { it.copy(notice = "Записан в «${openGroup.name}»") }
                    // Reopening the group bumps membersRequest, so loads started before the
                    // enrollment cannot overwrite the fresh member list.
                    openGroup(openGroup)
                    refresh()
                }
                .onFailure { e ->
                    _state.update { it.copy(lastActionError = e.userMessage()) }
                }
        }
    }

    /**
     * Bumps membersRequest and shows the tapped group at once with empty sessions. Then two loads
     * run in parallel under the same request number: loadGroupMembers for members, and the block
     * below for details and sessions.
     */
    fun openGroup(group: Group) {
        membersRequest++
        val req = membersRequest
        _state.update {
            it.copy(
                openGroup = group,
                sessionSummaries = emptyList(),
                loading = true,
                sessionsFailed = false,
                groupMembersLoading = true,
                groupMembersFailed = false,
            )
        }
        viewModelScope.launch { loadGroupMembers(req, group) }
        viewModelScope.launch {
            runCatching {
                // Details and sessions are fetched in sequence. If either one fails, the failure
                // branch runs and openGroup goes back to the group object that was passed in.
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
        // Refreshes through the full groups list rather than the group detail. If the group is
        // missing from the list, the previous open group stays, and a failure changes nothing.
        runCatching { api.groups().items }.onSuccess { refreshed ->
            _state.update { st ->
                st.copy(
                    groups = refreshed,
                    openGroup = refreshed.find { it.id == groupId } ?: st.openGroup,
                )
            }
        }
    }

    /**
     * Bumping membersRequest makes every load started by openGroup drop its result, so a closed
     * group cannot reappear.
     */
    fun closeGroup() {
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
        // Needs an open group, and reloads it after the change. years is sent in the groupDays
        // field.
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
        // With no open group, nothing happens.
        val g = _state.value.openGroup ?: return
        setLanesFor(g, lanes, share)
    }

    /** Перестановить дорожки группы. Сервер двигает чужие; если дорожек не хватает — просит ответ. */
    fun setLanesFor(group: Group, lanes: Int, share: List<LaneShareAnswer>? = null) {
        // A lane question left from an earlier attempt is cleared before each new attempt.
        _state.update { it.copy(lanesAsk = null, lanesAskGroup = null) }
        viewModelScope.launch {
            // fold takes the success lambda first and the failure lambda second.
            runCatching { api.setGroupLanes(group.id, lanes, share) }.fold({ res ->
                val moved = res.lanesMoved.joinToString(", ") { "${it.`when`} → ${laneWord(it.to, lanes)}" }
                val shifted = res.shifted.joinToString(", ") { "«${it.group}» ${it.`when`} → ${laneWord(it.to, it.span)}" }
                val shared = res.lanesShared.joinToString("; ") { "${it.`when`} — ${it.lanes.joinToString(", ")}-ю с ${it.groups.joinToString(" и ") { "«$it»" }}" }
                // Sections are added only when they have entries. With nothing moved, shifted or
                // shared, the text is just the lane count.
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
                val ask = if (share == null) e.lanesShortAsk() else null
                if (ask != null) _state.update { it.copy(lanesAsk = ask, lanesAskGroup = group) }
                else _state.update { it.copy(error = userMessage(e)) }
            })
        }
    }

    /** Ответ на запрос короткой дорожки по общему списку. null — перенос сорвать. */
    fun answerLanesShare(share: List<LaneShareAnswer>?) {
        // With no open question this does nothing. A null answer, or a lost group, drops the
        // question and cancels the move. Otherwise the move is retried with the lane count from
        // the question and the given answers.
        val ask = _state.value.lanesAsk ?: return
        val group = _state.value.lanesAskGroup
        if (share == null || group == null) _state.update { it.copy(lanesAsk = null, lanesAskGroup = null) }
        else setLanesFor(group, ask.lanes, share)
    }

    /**
     * Applies the capacity to the open group; with no open group nothing happens.
     */
    fun setCapacity(capacity: Int) {
        val g = _state.value.openGroup ?: return
        setCapacityFor(g, capacity)
    }

    /**
     * The text depends on r.over. If more athletes are enrolled than the new capacity allows,
     * nobody is removed and the message says no one new will be taken; otherwise it shows the free
     * places. The note goes to copyNotice.
     */
    fun setCapacityFor(group: Group, capacity: Int) {
        viewModelScope.launch {
            runCatching { api.setGroupCapacity(group.id, capacity) }
                .onSuccess { r ->
                    _state.update {
                        it.copy(copyNotice = if (r.over > 0)
                            "Наполняемость ${r.capacity}. В группе уже ${r.enrolled} — никого не снимаем, новых не возьмём, пока не освободится место"
                            else "Наполняемость ${r.capacity}: свободных мест ${r.free}")
                    }
                    // Если наполняемость сменили в открытой группе — сразу перезагружаем её,
                    // не дожидаясь полной перезагрузки.
                    if (_state.value.openGroup?.id == group.id) reloadOpenGroup(group.id)
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /**
     * Permanently deletes the open group. On success the group closes and the selection is
     * cleared. The message shows how many children were unenrolled, or just the group name when
     * r.members is 0.
     */
    fun purgeGroupForever() {
        val group = _state.value.openGroup ?: return
        viewModelScope.launch {
            runCatching { api.purgeGroup(group.id) }.fold(
                onSuccess = { r ->
                    _state.update {
                        it.copy(openGroup = null, selectedIds = emptyList(),
                            notice = if (r.members > 0)
                                "Группа удалена, выписано ${plural(r.members, "ребёнок", "ребёнка", "детей")}"
                            else "Группа «${group.name}» удалена")
                    }
                    refresh()
                },
                onFailure = { e ->
                    _state.update {
                        // A failure goes to actionError, and the group stays open.
                        it.copy(actionError = e.userMessage())
                    }
                },
            )
        }
    }

    // ----- Архив заявок -----
    fun openArchive() {
        // The archive always opens on the "approved" status and loads at once.
        _state.update { it.copy(archiveMode = true, archiveStatus = "approved") }
        loadArchive()
    }

    /**
     * Returns to the pending queue. The archive lists are kept in state and are not cleared here.
     */
    fun closeArchive() {
        _state.update {
            it.copy(
                archiveMode = false, archiveStatus = "pending",
            )
        }
    }

    /**
     * Only stores the text; nothing is fetched until searchArchive.
     */
    fun setArchiveQuery(query: String) = _state.update { it.copy(archiveQuery = query) }

    /**
     * Searches with the stored query and the current status.
     */
    fun searchArchive() { loadArchive() }

    /** Статус «pending» закрывает архив; любой другой открывает архив с этим статусом. */
    fun setQueueStatus(status: String) {
        // "pending" is the live queue, so it closes the archive instead of loading anything.
        if (status == "pending") {
            closeArchive()
            return
        }
        // Both values are read before the update, so the check below can tell what changed.
        val wasArchive = _state.value.archiveMode
        val before = _state.value.archiveStatus
        _state.update { it.copy(
            archiveMode = true,
            archiveStatus = status,
        ) }
        // Список грузим, если архив только что открыт, сменился статус или прошлая загрузка не удалась.
        if (!wasArchive || status != before || _state.value.archiveFailed) {
            // Example: switching from "approved" to "returned" loads; tapping "approved" again
            // while it is loaded and did not fail does nothing.
            loadArchive()
        }
    }

    /**
     * Stores the queue filter only; no request is made.
     */
    fun setQueueKind(kind: String) = _state.update { it.copy(queueKind = kind) }

    fun setQueueQuery(query: String) = _state.update { it.copy(queueQuery = query) }

    /**
     * The query and the status are captured when the load starts. A status change later starts a
     * new load with a new sequence number, so this one's result is dropped.
     */
    internal fun loadArchive() {
        // Строка поиска — и для запроса к серверу, и для локальной фильтрации
        // обработанных заявок: ищет по автору (who/имени) и по телефону.
        val q = _state.value.archiveQuery.trim().ifBlank { null }
        val status = _state.value.archiveStatus
        val requestSeq = ++archiveSeq
        _state.update { s -> s.copy(archiveLoading = true, archiveFailed = false) }
        viewModelScope.launch {
            runCatching {
                // The server searches certificates with q, and only those with the current status
                // are kept.
                val certs = api.certificateArchive(q).items.filter { it.status == status }
                // Certificates are filtered by the server with q, but processed requests come back
                // unfiltered and are filtered below. If either call fails, the whole load fails.
                val processed = api.requestsByStatus(status).items
                certs to processed
            }.onSuccess { (certs, processed) ->
                // Ответ поиска приходит не по порядку: поставленный позже
                // запрос не должен быть затёрт результатом прежнего.
                if (requestSeq != archiveSeq) return@onSuccess
                // With a blank query every processed request is kept. Otherwise a request matches
                // on who, on authorName (null counts as empty), or on either phone through
                // phoneOrContains.
                val requests = processed.filter { r ->
                    q == null ||
                            r.who.containsFolded(q) ||
                            (r.authorName ?: "").containsFolded(q) ||
                            phoneOrContains(q, r.authorPhone, r.payload?.phone)
                }
                _state.update { s ->
                    s.copy(
                        archiveLoading = false,
                        archiveCertificates = certs,
                        archiveRequests = requests,
                    )
                }
            }.onFailure { e ->
                if (requestSeq != archiveSeq) return@onFailure
                _state.update { s ->
                    s.copy(archiveLoading = false, archiveFailed = true, error = e.userMessage())
                }
            }
        }
    }

    /**
     * On success the card is reopened and the lists refreshed, so both show the new name and birth
     * year. The note goes to actionMessage.
     */
    fun editAthlete(id: String, last: String, first: String, middle: String, birthYear: Int?) {
        viewModelScope.launch {
            runCatching {
                // Blank first/last names are sent as null; the middle name is sent trimmed as is.
                api.editAthlete(id, EditAthleteRequest(first.trim().ifBlank { null },
                    middle.trim(), last.trim().ifBlank { null }, birthYear))
            }.onSuccess {
                _state.update { it.copy(actionMessage = "Карточка изменена") }
                openCard(id); refresh()
            }.onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /**
     * Clears selectedAthleteId, then reopens the card so it shows the archived state, and
     * refreshes the lists.
     */
    fun archiveAthlete(id: String) {
        viewModelScope.launch {
            runCatching { api.archiveAthlete(id) }
                .onSuccess { _state.update { it.copy(selectedAthleteId = null, actionMessage = "Убран из бассейна") }; openCard(id); refresh() }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /**
     * r.athlete names the restored child, with a fixed fallback word when it is null. The message
     * reminds that group enrollment is a separate step.
     */
    fun restoreAthlete(id: String) {
        viewModelScope.launch {
            runCatching { api.restoreAthlete(id) }
                .onSuccess { r ->
                    _state.update {
                        it.copy(message = "${r.athlete ?: "Ребёнок"} снова в списке — в группу запишите отдельно")
                    }
                    openCard(id)
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /**
     * Any earlier age question is cleared first. ignoreAge.takeIf { it } sends true or null, never
     * false, just like enroll.
     */
    fun enrollAthlete(athleteId: String, group: Group, ignoreAge: Boolean = false) {
        _state.update { it.copy(ageConflict = null) }
        viewModelScope.launch {
            runCatching { api.enroll(group.id, EnrollRequest(athleteId, ignoreAge.takeIf { it })) }
                .onSuccess {
                    _state.update { it.copy(message = "Записан в «${group.name}»") }
                    openCard(athleteId)
                    refresh()
                }
                .onFailure { e ->
                    val text = e.userMessage()
                    // Отказ по возрасту — показываем диалог с возможностью записать вопреки ограничению.
                    if (text.contains("возраст", ignoreCase = true) ||
                        text.contains("года рождения", ignoreCase = true)
                    ) {
                        // AgeConflict keeps the athlete, the group and the server text, so the
                        // dialog can repeat the enrollment with ignoreAge = true. It stays until
                        // dismissAgeConflict or the next enrollAthlete.
                        _state.update { it.copy(ageConflict = AgeConflict(athleteId, group, text)) }
                    } else {
                        _state.update { it.copy(error = text) }
                    }
                }
        }
    }

    fun dismissAgeConflict() {
        _state.update { it.copy(ageConflict = null) }
    }

    // Clears the athlete's history on the server, reports the removed counts, then reloads the card and the list.
    fun clearHistory(athleteId: String) {
        // The message lists the counts the server removed: visits, subscriptions and certificates.
        viewModelScope.launch {
            runCatching { api.clearAthleteHistory(athleteId) }
                .onSuccess { r ->
                    _state.update { s -> s.copy(message = "История очищена: тренировок ${r.visits}, абонементов ${r.subscriptions}, справок ${r.certificates}") }
                    openCard(athleteId); refresh()
                }
                .onFailure { e -> _state.update { s -> s.copy(error = userMessage(e)) } }
        }
    }

    /**
     * Removes the athlete's current clearance. The message picks one of three texts: nothing was
     * revoked (r.revoked == 0), a health clearance was revoked (kind "clearance"), or another kind
     * was revoked.
     */
    fun revokeClearance(athleteId: String) {
        viewModelScope.launch {
            runCatching { api.revokeClearance(athleteId) }
                .onSuccess { r ->
                    _state.update {
                        it.copy(
                            info = if (r.revoked == 0) {
                                "Действующего допуска и так не было"
                            } else if (r.kind == "clearance") {
                                "Допуск снят — в воду не пустят, пока не примут новую справку о здоровье"
                            } else {
                                "Допуск снят — в воду не пустят до новой справки"
                            },
                        )
                    }
                    // Обновляем карточку спортсмена и общие данные — статус изменился.
                    openCard(athleteId)
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /**
     * A suspend function that is not wrapped in runCatching, so a network failure reaches the
     * caller. It searches with the "any" criterion and an extra true flag.
     */
    suspend fun findClients(query: String): List<ClientRow> {
        val trimmed = query.trim()
        val phoneDigits = phoneQueryDigits(trimmed)
        // Телефон из 11 цифр с ведущей 8 приводится к виду с ведущей 7
        val searchQuery = when {
            phoneDigits == null -> trimmed
            // Example: if phoneQueryDigits returns 89123456789, the search sends 79123456789. A
            // 10-digit result is sent as is, and a blank query becomes null.
            phoneDigits.length == 11 && phoneDigits.startsWith("8") -> "7" + phoneDigits.drop(1)
            else -> phoneDigits
        }.takeIf { it.isNotBlank() }

        return api.clients(searchQuery, "any", true).items
    }

    /**
     * Only the card is reopened, not the lists. A blank error text is replaced with a note that
     * nothing was saved. The error goes to actionError.
     */
    fun setPhotoConsent(athleteId: String, allowed: Boolean) {
        viewModelScope.launch {
            runCatching { api.answerPhotoConsent(allowed, athleteId) }
                .onSuccess {
                    val msg = if (allowed) "Отмечено: съёмку разрешили" else "Отмечено: от съёмки отказались"
                    _state.update { it.copy(actionMessage = msg) }
                    openCard(athleteId)
                }.onFailure { err ->
                    val msg = userMessage(err).ifBlank {
                        "Этот сервер ещё не умеет отмечать согласие на съёмку — ничего не сохранено."
                    }
                    _state.update { it.copy(actionError = msg) }
                }
        }
    }

    /**
     * userId and withUser are linked; athleteId is used only to reopen the card afterwards.
     * clientTitle names the other client in the message.
     */
    fun linkFamily(athleteId: String, userId: String, withUser: ClientRow) {
        viewModelScope.launch {
            runCatching { api.linkFamily(userId, withUser.id) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            info = "Одна семья с ${clientTitle(withUser)}",
                        )
                    }
                    openCard(athleteId)
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /**
     * Unlinks userId from its family, then reopens the card given by athleteId and refreshes the
     * lists.
     */
    fun unlinkFamily(athleteId: String, userId: String) {
        viewModelScope.launch {
            runCatching { api.unlinkFamily(userId) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            info = "Семья разъединена",
                        )
                    }
                    openCard(athleteId)
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /**
     * Moves the athlete to another client account, then reopens the card and refreshes the lists.
     * The note goes to notice.
     */
    fun changeOwner(athleteId: String, to: ClientRow) {
        viewModelScope.launch {
            runCatching { api.changeAthleteOwner(athleteId, to.id) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            notice = "Перенесён к ${clientTitle(to)}",
                        )
                    }
                    openCard(athleteId); refresh()
                }.onFailure { e ->
                    _state.update { it.copy(error = e.userMessage()) }
                }
        }
    }

    /** Admin resets another user's password; the server response is kept
     *  in [AdminState.passwordReset]. Ignored while a reset is running. */
    fun resetPassword(userId: String) {
        // The resettingPassword flag is the only guard against double taps, and it is cleared
        // after either outcome.
        if (_state.value.resettingPassword) return
        _state.update { it.copy(resettingPassword = true) }
        viewModelScope.launch {
            runCatching { api.resetUserPassword(userId) }
                .onSuccess { r -> _state.update { it.copy(resettingPassword = false, passwordReset = r) } }
                .onFailure { e -> _state.update { it.copy(resettingPassword = false, error = e.userMessage()) } }
        }
    }

    /**
     * Dropping passwordReset closes the dialog that shows the reset result.
     */
    fun closeTempPassword() {
        _state.update { it.copy(passwordReset = null) }
    }

    /**
     * Admin changes a client's login phone for [userId]. On success the card is re-opened and a notice
     * shows the new number (the password stays the same); if the number was taken from an empty account,
     * the notice says so. A failure is shown inline in the dialog. No-op while a request is already in flight.
     */
    fun changeLoginPhone(athleteId: String, userId: String, phone: String, onDone: () -> Unit) {
        // The flag blocks a second request, and the old inline error is cleared before the call.
        if (_state.value.changingLoginPhone) return
        _state.update { it.copy(changingLoginPhone = true, loginPhoneError = null) }
        viewModelScope.launch {
            runCatching { api.changeLoginPhone(userId, phone) }
                .onSuccess { resp ->
                    val shownPhone = formatPhone(resp.phone.ifBlank { phone })
                    // Filled only when the server freed the number from another account. That
                    // account is named by its name, else by its formatted phone, else not at all.
                    // Without a release the note is empty.
                    val freedNote = resp.released?.let { r ->
                        val who = r.name?.takeIf { it.isNotBlank() } ?: r.phone.takeIf { it.isNotBlank() }?.let(::formatPhone)
                        ". Освобождён у пустой учётки" + (who?.let { " $it" } ?: "") + "."
                    }.orEmpty()
                    _state.update {
                        it.copy(
                            changingLoginPhone = false,
                            toast = "Номер для входа изменён: $shownPhone. Пароль прежний$freedNote",
                        )
                    }
                    // onDone runs before the card and list reloads, so the caller can close its
                    // dialog at once.
                    onDone()
                    openCard(athleteId)
                    refresh()
                }
                .onFailure { e ->
                    val gone = (e as? ResponseException)?.response?.status?.value == 404
                    // 404 on this new route means an older backend that doesn't ship it yet.
                    val message = userMessage(e)
                    // Only a 404 whose text is a raw "Cannot …" or "Не найдено" is rewritten.
                    // Other 404s and other errors show the server text inline.
                    val text = if (gone && (message.startsWith("Cannot ") || message == "Не найдено"))
                        "Этот сервер ещё не умеет менять номер клиенту — ничего не изменено."
                    else message
                    _state.update { it.copy(changingLoginPhone = false, loginPhoneError = text) }
                }
        }
    }

    /** Clears the inline "change phone" error. */
    fun clearLoginPhoneError() {
        // Clears the inline error only; the phone dialog stays open.
        _state.update { it.copy(loginPhoneError = null) }
    }

    /** Closes the login-password dialog. */
    fun closeLoginPassword() {
        _state.update { it.copy(loginPassword = null) }
    }

    /**
     * Opens the payment sheet for the member and clears any old payment error.
     */
    fun startPayment(member: GroupMember) {
        _state.update { it.copy(payingMember = member, payError = null) }
    }

    fun cancelPayment() = _state.update { it.copy(payingMember = null) }

    /**
     * The sheet is closed before the sale starts. fromCard = false marks it as a sale from the
     * group, which matters when an overlap question comes back.
     */
    fun pay(member: GroupMember, months: Int, method: String) {
        _state.update { it.copy(payingMember = null) }
        issue(IssueSubscriptionRequest(member.id, months, method), member.name, fromCard = false)
    }

    /**
     * The group list starts loading with no year, so it is unfiltered until a valid year is typed.
     */
    fun openNewClient() {
        _state.update { it.copy(form = NewClientForm()) }
        loadGroups(null)
    }

    fun closeNewClient() = _state.update { it.copy(form = null) }

    /**
     * With no open form, nothing happens. The edit is applied first, and the year check below
     * compares the edited year with the old one.
     */
    fun editForm(change: (NewClientForm) -> NewClientForm) {
        val current = _state.value.form ?: return
        val edited = change(current)
        _state.update { it.copy(form = edited) }
        if (edited.year != current.year) {
            // A new year drops the chosen group and the group list; the list is reloaded for the valid year.
            _state.update { it.copy(form = it.form?.copy(groupId = null, groups = emptyList())) }
            // The year is sent only when it parses and yearValid is true; otherwise null reloads
            // the unfiltered list.
            loadGroups(edited.year.toIntOrNull()?.takeIf { edited.yearValid })
        }
    }

    /**
     * loadingGroups is set on the form if one is open. When the form has been closed meanwhile,
     * the copies below leave it null.
     */
    private fun loadGroups(year: Int?) {
        _state.update {
            it.copy(form = it.form?.copy(loadingGroups = true))
        }
        viewModelScope.launch {
            runCatching {
                // Keep groups unless they are explicitly marked as not fitting.
                api.groups(year = year, adultsOnly = 1).items.filter { g -> g.fits != false }
            }.onSuccess { items ->
                _state.update { it.copy(form = it.form?.copy(groups = items, loadingGroups = false)) }
            }.onFailure { e ->
                _state.update {
                    // A failed group load is reported through message and leaves the previous
                    // groups on the form.
                    it.copy(
                        form = it.form?.copy(loadingGroups = false),
                        message = e.userMessage(),
                    )
                }
            }
        }
    }

    /**
     * Needs an open form that passes canSave. saving is set before the suspend overload runs with
     * the same form snapshot and the twin answer.
     */
    fun saveClient(twin: String? = null) {
        val form = _state.value.form
        if (form == null || !form.canSave) return
        _state.update { it.copy(form = form.copy(saving = true)) }
        viewModelScope.launch {
            saveClient(twin, form)
        }
    }

    /**
     * Any failure gives an empty list, including year.toInt() throwing on a non-numeric year, so
     * "no twins" and "check failed" look the same to the caller.
     */
    internal suspend fun clientTwins(form: NewClientForm): List<TwinCandidate> = runCatching {
        api.twinCheck(
            form.childLast,
            form.childFirst,
            form.year.toInt(),
            phoneForServer(form.phone),
        )
    }.getOrDefault(emptyList())

    fun closeClientTwins() {
        // With no form, return@update gives back the state unchanged.
        _state.update { s ->
            val f = s.form ?: return@update s
            s.copy(form = f.copy(twins = null))
        }
    }

    /**
     * Stores the text only; search runs the request.
     */
    fun setQuery(query: String) {
        _state.update { it.copy(query = query) }
    }

    fun search(query: String, by: String) {
        // The sequence number is taken before the launch, so the latest call wins even if an older
        // response arrives later.
        val seq = ++searchSeq
        // Если ищем по «всем» и в запросе указан номер ребёнка — ищем по нему
        // с критерием «account».
        val normalized = if (by == "any") kidNoQuery(query) else query
        // Only the "any" criterion is rewritten. When kidNoAsked finds a child number in the
        // query, the criterion becomes "account"; other criteria pass through with the raw query.
        val normalizedBy = if (by == "any" && kidNoAsked(query) != null) "account" else by
        viewModelScope.launch {
            // A blank query is sent as null. On success clients is replaced, while allClients
            // stays as refresh() left it.
            runCatching { api.clients(normalized.ifBlank { null }, normalizedBy).items }
                .onSuccess { if (seq == searchSeq) _state.update { s -> s.copy(clients = it, clientsLoaded = true, searchError = null) } }
                .onFailure { e ->
                    if (seq != searchSeq) return@onFailure
                    // On failure clientsLoaded is set to false, so the screen does not show the
                    // old list as the result of this search.
                    _state.update { it.copy(clientsLoaded = false, searchError = userMessage(e)) }
                }
        }
    }

    /** Одобрение/отказ по справке спортсмена. */
    fun review(certificate: Certificate, approved: Boolean, note: String? = null, resolution: String? = null, validTo: String? = null, cells: SickCellsChoice? = null) {
        // Athlete certificates can carry a resolution, a validity date and a sick-cell choice for
        // recalculation.
        submitReview(certificate.id, certificate.kind, certificate.athleteName, approved, note, resolution, validTo, cells)
    }

    /** Одобрение/отказ по справке сотрудника (без перерасчёта). */
    fun review(certificate: StaffCertificate, approved: Boolean, note: String? = null) {
        // Staff certificates pass nulls for resolution, validTo and cells, so no recalculation
        // fields are sent.
        submitReview(certificate.id, certificate.kind, certificate.athleteName, approved, note, null, null, null)
    }

    /**
     * Shared by both review overloads. kind picks the done text and the row title.
     */
    private fun submitReview(
        id: String,
        kind: String,
        athleteName: String?,
        approved: Boolean,
        note: String?,
        resolution: String?,
        validTo: String?,
        cells: SickCellsChoice?,
    ) {
        viewModelScope.launch {
            runCatching {
                api.reviewCertificate(
                    id,
                    StaffReviewRequest(
                        if (approved) "approved" else "rejected",
                        note,
                        validTo?.takeIf { it.isNotBlank() },
                        resolution,
                        // Пересчёт без выбранных клеток — сервер считает сам.
                        true.takeIf { resolution == "recalc" && cells == null },
                        cells?.amounts,
                        cells?.seen?.takeIf { it.isNotEmpty() },
                    ),
                )
            }.onSuccess { r ->
                val done = if (approved) reviewDoneText(kind, r) else rejectDoneText(r)
                // Если ручной пересчёт не удался, итоговый текст показывается как ошибка.
                val failed = !r.recalcManual?.failed.isNullOrBlank()
                // When the manual recalculation reports a failure, the done text goes to error and
                // info is cleared. Otherwise it goes to info and any existing error is kept.
                _state.update {
                    it.copy(
                        decidedNow = it.decidedNow + DecidedRow(
                            athleteName ?: "Справка",
                            "справка: " + kindTitle(kind),
                            if (approved) "принята" else "не принята",
                            approved,
                        ),
                        info = if (!failed) done else null,
                        error = (if (failed) done else null) ?: it.error,
                    )
                }
                refresh()
                // The archive reloads only when it is open, so an approval made from the archive
                // shows up there.
                if (_state.value.archiveMode) loadArchive()
            }.onFailure { e ->
                _state.update { it.copy(error = e.userMessage()) }
            }
        }
    }

    /**
     * recountBusy is set here, before the coroutine starts, so a second tap in the same frame is
     * already blocked.
     */
    fun recountCertificate(certificate: StaffCertificate) {
        if (recountBusy) return
        recountBusy = true
        viewModelScope.launch { runRecountCertificate(certificate) }
    }

    /**
     * The cell choice is closed first, then the recount is sent as an approval with resolution
     * "recalc" and the chosen amounts. asked = true tells recountDoneText that cells were chosen
     * by hand.
     */
    fun recountWithCells(ask: RecountCells, choice: SickCellsChoice) {
        _state.update { it.copy(recountCells = null) }
        viewModelScope.launch {
            submitRecount(
                ask.cert,
                StaffReviewRequest(
                    status = "approved",
                    resolution = "recalc",
                    amounts = choice.amounts,
                    amountsSeen = choice.seen.takeIf { it.isNotEmpty() },
                ),
                true,
            )
        }
    }

    /**
     * Closes the cell choice without sending anything.
     */
    fun closeRecountCells() {
        _state.update { it.copy(recountCells = null) }
    }

    /**
     * Отправляет проверку сертификата и показывает итог перерасчёта:
     * зелёным уведомлением, если он прошёл, или ошибкой, если упал.
     */
    internal suspend fun submitRecount(certificate: StaffCertificate, body: StaffReviewRequest, asked: Boolean) {
        // Unlike submitReview, only the archive reloads afterwards; refresh() is not called.
        runCatching { api.reviewCertificate(certificate.id, body) }
            .onSuccess { r ->
                val done = recountDoneText(certificate.athleteName ?: "", r, asked)
                // Any non-blank failed text counts as a failed recalculation.
                val failed = r.recalcManual?.failed?.isNotBlank() == true
                _state.update {
                    it.copy(
                        recountNotice = if (!failed) done else null,
                        // Перерасчёт упал — отдельно от зелёной «выполнен», видно и явно.
                        error = if (failed) done else it.error,
                    )
                }
                loadArchive()
            }
            .onFailure { e ->
                _state.update { it.copy(error = e.userMessage()) }
            }
    }

    /**
     * Открывает выбор повторного открытия сертификата и подгружает его предпросмотр.
     * Отказ API разбирается в [reopenRefused].
     */
    fun askReopen(certificate: StaffCertificate) {
        // Only one reopen sheet at a time. The sheet opens right away with no preview, and that
        // missing preview also keeps reopen() disabled until it arrives.
        if (_state.value.reopen != null) return // уже идёт предпросмотр/выбор повода
        _state.update { it.copy(reopen = ReopenAsk(cert = certificate)) }
        viewModelScope.launch {
            runCatching { api.reopenPreview(certificate.id) }
                .onSuccess { preview ->
                    _state.update {
                        // The preview is applied only if the sheet still shows the same
                        // certificate; a closed or replaced sheet keeps its own state.
                        val cur = it.reopen
                        if (cur == null || cur.cert.id != certificate.id) it
                        else it.copy(reopen = cur.copy(preview = preview))
                    }
                }
                .onFailure { e ->
                    reopenRefused(certificate.id, e, sent = false)
                }
        }
    }

    /**
     * Needs an open sheet that is not busy, has a preview, and has no result yet, so the
     * certificate cannot be reopened twice from one sheet.
     */
    fun reopen() {
        val ask = _state.value.reopen ?: return
        if (ask.busy) return

        val preview = ask.preview
        if (preview == null || ask.done != null) return
        _state.update { it.copy(reopen = ask.copy(busy = true)) }
        viewModelScope.launch {
            runCatching { api.reopenCertificate(ask.cert.id) }
                .onSuccess { r ->
                    val toast = r.toast?.takeIf { it.isNotBlank() }
                        ?: "${ask.cert.athleteName ?: "Справка"}: больничный снова на проверке — он в «Больничных»."
                    // Still blocked means some items are left to check, or the receipts step
                    // failed. Then the sheet stays open with the result in done; otherwise it
                    // closes and the toast goes to message.
                    val stillBlocked = r.leftToCheck.isNotEmpty() ||
                        r.receipts?.failed?.isNotBlank() == true
                    _state.update {
                        if (stillBlocked) {
                            it.copy(reopen = ask.copy(busy = false, done = r.copy(toast = toast)))
                        } else {
                            // Clean reopen: close and confirm via the global toast.
                            it.copy(reopen = null, message = toast)
                        }
                    }
                    // Both the archive and the live queue reload, since the certificate moves from
                    // one to the other.
                    loadArchive()
                    refresh() // back into the pending Больничные review queue
                }
                .onFailure { e -> reopenRefused(ask.cert.id, e, sent = true) }
        }
    }

    /** Dismiss the sheet and just leave the archive. */
    fun closeReopen() {
        // Drops the sheet; any request still running reports through reopenRefused or its own
        // update.
        _state.update { it.copy(reopen = null) }
    }

    /**
     * Handles a reopen the server refused: closes the sheet if it still shows this certificate,
     * reports the error (as a message on a 409 conflict, otherwise as an error) and re-fetches the
     * archive; a conflict also refreshes the lists.
     */
    private suspend fun reopenRefused(certId: String, e: Throwable, sent: Boolean) {
        // Examples: a 409 goes to message, keeps error, and reloads both the archive and the
        // queue. A 404 with body "Cannot POST …" becomes the fixed "not supported" text in error.
        // Any other failure shows its text in error.
        val msg = e.userMessage()
        val status = (e as? ResponseException)?.response?.status?.value

        // 409 CONFLICT: the certificate can no longer be reopened.
        val gone = status == 409
        // A 404 with a raw "Cannot …" body or "Не найдено" means the server has no reopen endpoint.
        val noEndpoint = status == 404 && (msg.startsWith("Cannot ") || msg == "Не найдено")

        // The fixed text replaces the raw server text only when the endpoint is missing.
        val report = if (noEndpoint) {
            "Этот сервер ещё не умеет возвращать больничный на проверку — ничего не изменено."
        } else {
            msg
        }
        // message and error each keep their old value when the report goes to the other field.
        _state.update { s ->
            s.copy(
                // Close the sheet only when it still shows this certificate.
                reopen = s.reopen?.takeUnless { it.cert.id == certId },
                message = report.takeIf { gone } ?: s.message,
                error = report.takeUnless { gone } ?: s.error,
            )
        }
        // The archive reloads after a send failure even without a 409, because the server may have
        // changed the certificate anyway. A failed preview (sent = false, not 409) reloads
        // nothing.
        if (gone) {
            loadArchive()
            refresh()
        } else if (sent) {
            loadArchive()
        }
    }

    /**
     * On success the note goes to success and both the archive and the queue reload.
     */
    fun deleteCertificate(certificate: StaffCertificate) {
        viewModelScope.launch {
            runCatching { api.deleteCertificate(certificate.id) }
            .onSuccess {
                _state.update { it.copy(success = "Справка удалена") }
                loadArchive()
                refresh()
            }
            .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }

    /**
     * The note depends on response.removed: a count with the word from plural, or a fixed "nothing
     * to delete" text when it is 0.
     */
    fun clearCertificateArchive() {
        viewModelScope.launch {
            runCatching { api.clearCertificateHistory() }
                .onSuccess { response ->
                    _state.update {
                        it.copy(success = if (response.removed > 0) "Удалено ${plural(response.removed, "справка", "справки", "справок")}" else "Удалять было нечего")
                    }
                    loadArchive()
                    refresh()
                }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }

    /** Выгрузить таблицу групп в CSV. Файл кладётся в состояние, экран сохранит его сам. */
    fun exportGroups() {
        // A placeholder export with loading = true opens at once, so the screen can show progress.
        _state.update { it.copy(export = ViewedFile(name = "groups-csv", kindLabel = "Группы · таблица", loading = true)) }
        viewModelScope.launch {
            runCatching { api.groupsCsv() }
                .onSuccess { bytes ->
                    _state.update { it.copy(export = it.export?.copy(loading = false, bytes = bytes, mime = "text/csv")) }
                }
                .onFailure { e ->
                    _state.update { it.copy(export = null, error = e.userMessage()) }
                }
        }
    }

    /** Закрыть просмотр выгрузки. */
    fun closeExport() = _state.update { it.copy(export = null) }

    /** Открыть окно продажи. */
    fun openSell() = _state.update {
        // Opens the sale sheet; the price from an earlier opening is cleared.
        it.copy(
            sheetOpen = true,
            price = null,
        )
    }

    /** Закрыть окно продажи. */
    fun closeSell() = _state.update { s ->
        s.copy(
            sheetOpen = false,
            price = null,
            // пересечение, открытое с карты, при закрытии сбрасывается
            overlap = s.overlap?.takeIf { !it.fromCard },
        )
    }

    /** Запросить цену абонемента на [months] месяцев с даты [validFrom]. */
    fun loadPrice(athleteId: String, months: Int, validFrom: String?) {
        // Pre-increment, so this call holds the newest number; the price is cleared while loading.
        val req = ++priceRequest
        _state.update { it.copy(price = null, priceLoading = true) }
        // A later loadPrice call bumps priceRequest, so an older response is dropped and cannot
        // overwrite the newer price; on failure price becomes null and loading ends.
        viewModelScope.launch { loadPrice(req, athleteId, months, validFrom) }
    }

    /** Продать абонемент спортсмену. */
    fun sell(athleteId: String, name: String, months: Int, validFrom: String?, method: String) {
        // fromCard = true marks a sale from the athlete card. closeSell later drops an overlap
        // question with this mark, while closeGroup keeps it.
        issue(
            IssueSubscriptionRequest(
                athlete_id = athleteId,
                months = months,
                contract_type = method,
                valid_from = validFrom,
            ),
            name,
            fromCard = true,
        )
    }

    /**
     * Оформляет абонемент. Продажа поверх уже оплаченного месяца не проходит: сервер переспрашивает,
     * вопрос ждёт в [AdminState.overlap], «всё равно» повторяет её с причиной.
     */
    private fun issue(request: IssueSubscriptionRequest, name: String, fromCard: Boolean) {
        // selling is raised and any earlier overlap question cleared, so a retry from
        // confirmOverlap starts with a clean question.
        _state.update { it.copy(selling = true, overlap = null) }
        viewModelScope.launch {
            runCatching { api.issueSubscription(request) }
                .onSuccess { done ->
                    _state.update {
                        // On success the sheet closes and sold records the athlete, the name and
                        // the amount converted to Long.
                        it.copy(selling = false, sheetOpen = false, sold = SoldSubscription(request.athlete_id, name, done.amount.toLong()), message = "$name: абонемент оформлен")
                    }
                    // The card reloads only if it shows the athlete who bought the subscription.
                    if (_state.value.card?.athlete?.id == request.athlete_id) openCard(request.athlete_id)
                    refresh()
                }
                .onFailure { e ->
                    val ask = e.overlapAsk()
                    _state.update {
                        // An overlap answer keeps the original request, name and origin in
                        // SaleOverlap, so confirmOverlap can resend it. Any other failure just
                        // ends selling with an error.
                        if (ask != null) it.copy(selling = false, overlap = SaleOverlap(ask, request, name, fromCard))
                        else it.copy(selling = false, error = e.userMessage())
                    }
                }
        }
    }

    /** «Всё равно» при пересечении: та же продажа с подтверждением и причиной. */
    fun confirmOverlap(reason: String) {
        // With no pending question, nothing happens. The same request is resent with confirm =
        // true and a trimmed reason, or a null reason when blank; issue clears the question when
        // it starts.
        val pending = _state.value.overlap ?: return
        issue(pending.request.copy(confirm = true, reason = reason.trim().ifBlank { null }), pending.name, pending.fromCard)
    }

    /**
     * Drops the question without selling.
     */
    fun cancelOverlap() = _state.update { it.copy(overlap = null) }

    /** Сбрасывает показанные итоги действий и ошибки. */
    fun clearNotes() = _state.update {
        // Clears every result and error note in one update. Inline dialog errors such as
        // loginPhoneError, startDateError and searchError are not cleared here.
        it.copy(
            message = null, info = null, notice = null, okMessage = null, copyNotice = null, snackbar = null,
            debugNotice = null, toast = null, success = null, actionMessage = null, recountNotice = null,
            startDateDoneNote = null, error = null, errorMessage = null, actionError = null, lastActionError = null,
        )
    }
}
