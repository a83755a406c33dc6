/*
 * Drives the parent's cabinet: each action reads the current ClientState, calls ApiService in
 * viewModelScope and writes the result back through _state.update, which screens observe via
 * state. refresh, started from init, loads the children first, then requests, guardians and
 * per-child info. act and guardianAction wrap write calls with a busy flag, set a notice on
 * success and reload afterwards. The file viewer, documents form, fix form and video player
 * capture what was opened and apply a late reply only while that same item is still open, so a
 * slow response cannot overwrite a newer choice. Errors become user text through userMessage,
 * while several background loads drop failures and keep the old data.
 */
package ru.pelvovan.app.ui.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.CertificateRequest
import ru.pelvovan.app.data.remote.GuardianAccessRequest
import ru.pelvovan.app.data.remote.GuardianAskBody
import ru.pelvovan.app.data.remote.GuardianAsked
import ru.pelvovan.app.data.remote.Guardian
import ru.pelvovan.app.data.remote.GuardianInvite
import ru.pelvovan.app.data.remote.GuardianInviteRequest
import ru.pelvovan.app.data.remote.MediaFile
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.data.remote.NewRequest
import ru.pelvovan.app.data.remote.RequestPayload
import ru.pelvovan.app.data.remote.PlanRequest
import ru.pelvovan.app.data.remote.RateRequest
import ru.pelvovan.app.data.remote.ReceiptItem
import ru.pelvovan.app.data.remote.Visit
import ru.pelvovan.app.data.remote.acceptGuardianInvite
import ru.pelvovan.app.data.remote.answerPhotoConsent
import ru.pelvovan.app.data.remote.approveGuardianRequest
import ru.pelvovan.app.data.remote.askGuardianAccess
import ru.pelvovan.app.data.remote.cancelGuardianAsk
import ru.pelvovan.app.data.remote.cancelGuardianInvite
import ru.pelvovan.app.data.remote.certificateEstimate
import ru.pelvovan.app.data.remote.declineGuardianRequest
import ru.pelvovan.app.data.remote.guardianInviteToken
import ru.pelvovan.app.data.remote.guardians
import ru.pelvovan.app.data.remote.hideMedia
import ru.pelvovan.app.data.remote.inviteGuardian
import ru.pelvovan.app.data.remote.mediaFileBytes
import ru.pelvovan.app.data.remote.mediaFileSource
import ru.pelvovan.app.data.remote.mediaList
import ru.pelvovan.app.data.remote.removeGuardian
import ru.pelvovan.app.data.remote.renewGuardianAsk
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.openUrl

/** Кабинет клиента (родителя): дети, входящие, документы, мероприятия, снимки, успехи, второй родитель. */
class ClientViewModel(val api: ApiService) : ViewModel() {

    /**
     * Internal rather than private so the helpers this ViewModel passes itself to, such as
     * AthleteInfoMap and LateWarningMessage, can reach it. Every write goes through update with
     * copy, so each emission is a new ClientState.
     */
    internal val _state = MutableStateFlow(ClientState())
    val state: StateFlow<ClientState> = _state.asStateFlow()

    /** Согласие на съёмку уже спрошено в этом сеансе. */
    internal var photoConsentAsked = false

    /** Загрузка дат старта формы исправления. */
    internal var fixStarts: Job = Job()

    init {
        // Loading starts as soon as the ViewModel is created, so the first screen already sees
        // loading = true.
        refresh()
    }

    /** Дети, заявки, второй родитель и всё по каждому ребёнку. */
    fun refresh() {
        // Sets loading and clears any old error before the network calls. Reviews are fetched in
        // their own coroutine and do not hold this one up.
        _state.update { it.copy(loading = true, error = null) }
        loadReviews()
        viewModelScope.launch {
            // Only a failure of reloadAthletes or of the per-child info load reaches onFailure and
            // shows an error. A failed requests call keeps the previous list, while a failed
            // guardians call stores null.
            runCatching {
                reloadAthletes()
                val requests = runCatching { api.myRequests().items }.getOrDefault(_state.value.requests)
                val guardians = runCatching { api.guardians() }.getOrNull()
                // Must run after reloadAthletes, because it reads the children list that
                // reloadAthletes has just stored in the state.
                val info = AthleteInfoMap(_state.value.athletes, this@ClientViewModel).load()
                _state.update { it.copy(loading = false, requests = requests, guardians = guardians, info = info) }
            }.onFailure { e -> _state.update { it.copy(loading = false, error = userMessage(e)) } }
        }
    }

    fun loadAthletes() {
        // Errors are swallowed here, and the previous children list stays in the state.
        viewModelScope.launch { runCatching { reloadAthletes() } }
    }

    internal suspend fun reloadAthletes() {
        val athletes = api.athletes().items
        // Keeps the selection if a child with the same id is still in the new list, taking the new
        // object for it. Otherwise it picks the first child, and an empty list leaves nothing
        // selected. For example, if "b" is selected, a new list [a, b] keeps b, while [a, c]
        // switches to a.
        _state.update { s ->
            s.copy(athletes = athletes, selected = athletes.firstOrNull { it.id == s.selected?.id } ?: athletes.firstOrNull())
        }
        // Согласие на съёмку спрашиваем один раз за сеанс у тех, кто ещё не ответил.
        val unasked = athletes.filter { !it.guarded && it.photoConsent == null }
        // The flag is set before the dialog is shown, so later reloads in this ViewModel never ask
        // again, even if the parent dismissed the question. Children with guarded set are never
        // asked.
        if (!photoConsentAsked && unasked.isNotEmpty()) {
            photoConsentAsked = true
            _state.update { it.copy(photoConsentAsk = unasked) }
        }
    }

    /**
     * The four loads run one after another, in the order the arguments are written.
     */
    internal suspend fun loadAthleteInfo(athlete: Athlete): AthleteInfo = AthleteInfo(
        certificates = loadCertificates(athlete),
        makeups = loadMakeupCredits(athlete),
        recalc = loadRecalcOffers(athlete),
        receipts = loadReceipts(athlete),
    )

    fun select(athlete: Athlete) = _state.update { it.copy(selected = athlete) }

    /**
     * Clears notice, error and savedNotice together, so dismissing one message also dismisses any
     * other pending one.
     */
    fun noticeSeen() = _state.update { it.copy(notice = null, error = null, savedNotice = null) }

    // ---- Файлы ----

    fun openFile(id: String, title: String) {
        // The viewer state is tagged with this exact object. The callbacks compare by reference
        // (!==), so a reply for a file the user already closed or replaced is dropped, even if the
        // new file has the same id.
        val opened = ViewedFile(id, title, loading = true)
        // viewingPostId is cleared so a plain file is not tied to a media post.
        _state.update { it.copy(viewing = opened, viewingPostId = null) }
        viewModelScope.launch {
            runCatching { api.fileBytes(id) }
                .onSuccess { (bytes, mime) ->
                    _state.update { if (it.viewing !== opened) it else it.copy(viewing = opened.copy(loading = false, bytes = bytes, mime = mime)) }
                }
                .onFailure { e -> _state.update { if (it.viewing !== opened) it else it.copy(viewing = null, error = userMessage(e)) } }
        }
    }

    fun closeFile() = _state.update { it.copy(viewing = null, viewingPostId = null) }

    // ---- Входящие ----

    /** Спор о квитанции уходит администратору заявкой. */
    fun disputeReceipt(athlete: Athlete, receipt: ReceiptItem, text: String) = act("Спор отправлен администратору.") {
        // The dispute is created as a request carrying the receipt's period and amount, then
        // submitted with the id the server returned. act shows the notice and runs refresh only
        // after both calls succeed.
        val created = api.createRequest(
            NewRequest(kind = "receipt_dispute", athleteId = athlete.id, comment = text, payload = RequestPayload(period = receipt.period, amount = receipt.amount)),
        )
        api.submitRequest(created.id)
    }

    fun loadMakeupSlots(athleteId: String) {
        // null marks the slots as loading. On failure the list becomes empty, so the screen can
        // tell loading apart from having no slots.
        _state.update { it.copy(makeupSlots = null) }
        viewModelScope.launch {
            runCatching { api.makeupSlots(athleteId).items }
                .onSuccess { slots -> _state.update { it.copy(makeupSlots = slots) } }
                .onFailure { e -> _state.update { it.copy(makeupSlots = emptyList(), error = userMessage(e)) } }
        }
    }

    /** Предупредить тренера: опоздание на [minutes] минут или «не придёт» (minutes == null). */
    fun warnVisit(visit: Visit, minutes: Int?) {
        viewModelScope.launch {
            runCatching {
                // With minutes, LateWarningMessage builds and sends the late warning, and the text
                // it returns becomes the notice. Without minutes, an "absent" warning is sent for
                // the booking. Either way, visits are reloaded after success.
                if (minutes != null) LateWarningMessage(minutes, visit, this@ClientViewModel)()
                else {
                    api.warn(visit.bookingId, ru.pelvovan.app.data.remote.WarnRequest(category = "absent"))
                    "Тренер предупреждён: ${visit.athleteName} не придёт."
                }
            }.onSuccess { text -> _state.update { it.copy(notice = text) }; loadVisits() }
                .onFailure { e -> _state.update { it.copy(error = userMessage(e)) } }
        }
    }

    fun loadVisits() {
        viewModelScope.launch {
            // Failures are ignored, and the previous visits stay.
            runCatching { api.myVisits().items }.onSuccess { v -> _state.update { it.copy(visits = v) } }
        }
    }

    fun loadHistory(athleteId: String) {
        viewModelScope.launch {
            // Replaces only this child's entry in the history map; the other children keep theirs.
            runCatching { api.history(athleteId).items }
                .onSuccess { h -> _state.update { it.copy(history = it.history + (athleteId to h)) } }
                .onFailure { e -> _state.update { it.copy(error = userMessage(e)) } }
        }
    }

    fun loadReviews() {
        // Failures are ignored. refresh calls this, so reviews also reload after every successful
        // act.
        viewModelScope.launch { runCatching { api.pendingReviews().items }.onSuccess { r -> _state.update { it.copy(reviews = r) } } }
    }

    /** Оценка тренеру за тренировку ([sessionId] — из ожидающих оценки). */
    fun rateCoach(sessionId: String, rating: Int, text: String) = act("Спасибо за оценку!") {
        // A blank text is sent as null.
        api.createReview(RateRequest(sessionId = sessionId, rating = rating, text = text.ifBlank { null }))
        // Drops the card whose reviewId equals the given sessionId, so it disappears before
        // refresh reloads the pending reviews.
        _state.update { s -> s.copy(reviews = s.reviews.filter { it.reviewId != sessionId }) }
    }

    /** Просьба убрать ребёнка уходит администратору. */
    fun removeChild(athlete: Athlete) = act("Просьба отправлена администратору.") { api.removeAthlete(athlete.id) }

    /** План посещений ребёнка и группы со слотами, из которых он выбирается. */
    fun loadPlan(athleteId: String) {
        viewModelScope.launch {
            // Groups are fetched only while the cached list is empty, and a failure there is
            // ignored. The plan request runs after it in the same coroutine.
            if (_state.value.groups.isEmpty()) runCatching { api.groups().items }.onSuccess { g -> _state.update { it.copy(groups = g) } }
            runCatching { api.plan(athleteId).items }
                .onSuccess { p -> _state.update { it.copy(plans = it.plans + (athleteId to p)) } }
                .onFailure { e -> _state.update { it.copy(error = userMessage(e)) } }
        }
    }

    /** Поставить слот в план или убрать из него. */
    fun togglePlan(athleteId: String, slotId: String) {
        // Whether to remove or add is decided from the cached plan at tap time. After either call
        // succeeds, this child's plan is reloaded from the server.
        val planned = _state.value.plans[athleteId].orEmpty().any { it.id == slotId }
        viewModelScope.launch {
            runCatching {
                if (planned) api.removeFromPlan(athleteId, slotId) else api.addToPlan(PlanRequest(athleteId = athleteId, slotId = slotId))
            }.onSuccess { loadPlan(athleteId) }.onFailure { e -> _state.update { it.copy(error = userMessage(e)) } }
        }
    }

    /** Общий ход действия: запрос, затем сообщение и обновление. */
    private fun act(done: String, block: suspend () -> Unit) {
        // busy stays true until the block finishes. On success the notice is set and refresh runs,
        // which reloads children, requests, guardians, per-child info and reviews.
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess { _state.update { it.copy(busy = false, notice = done) }; refresh() }
                .onFailure { e -> _state.update { it.copy(busy = false, error = userMessage(e)) } }
        }
    }

    // ---- Исправление возвращённой заявки ----

    fun openFix(athleteId: String) {
        // Only the first request for this child with status "returned" is used. Without one, the
        // call does nothing.
        val request = _state.value.requests.firstOrNull { it.athleteId == athleteId && it.status == "returned" } ?: return
        val athlete = _state.value.athletes.firstOrNull { it.id == athleteId }
        // The birth year as text, or an empty string when the child or the year is unknown. year
        // and initialYear start out equal.
        val year = athlete?.birthYear?.toString().orEmpty()
        // Each initial* field keeps the value the form opened with, next to the editable copy, so
        // the two can be compared later. enrolled is true only when the child is found and has at
        // least one group.
        val form = FixForm(
            requestId = request.id,
            kind = request.kind,
            athleteId = athleteId,
            note = request.reviewNote,
            guarded = athlete?.guarded == true,
            enrolled = !athlete?.groups.isNullOrEmpty(),
            firstName = athlete?.firstName.orEmpty(),
            lastName = athlete?.lastName.orEmpty(),
            birthDate = athlete?.birthDate.orEmpty(),
            initialBirthDate = athlete?.birthDate.orEmpty(),
            year = year,
            initialYear = year,
            groupId = request.groupId,
            initialGroupId = request.groupId,
        )
        _state.update { it.copy(fix = form) }
        // The rest of the opening work runs in openFixLaunch, using the form captured here.
        viewModelScope.launch { openFixLaunch(form, athleteId) }
    }

    /**
     * Does nothing when no fix form is open.
     */
    fun editFix(change: (FixForm) -> FixForm) = _state.update { it.copy(fix = it.fix?.let(change)) }

    fun closeFix() {
        // Cancels whatever job is stored in fixStarts before the form is dropped.
        fixStarts.cancel()
        _state.update { it.copy(fix = null) }
    }

    fun sendFix() {
        // The form is taken as a snapshot now. sendFixRequest gets this copy, so edits made while
        // sending are not included.
        val form = _state.value.fix ?: return
        _state.update { it.copy(fix = form.copy(sending = true, error = null)) }
        viewModelScope.launch { sendFixRequest(form) }
    }

    internal suspend fun loadFixGroups(form: FixForm) {
        // Asks for groups with free = 1. A failure gives an empty list instead of an error.
        val groups = runCatching { api.groups(free = 1).items }.getOrDefault(emptyList())
        // Applies the groups only if the open form is still for the same request. If the form was
        // closed or another one opened, fix is left as it is.
        _state.update { s -> s.copy(fix = s.fix?.takeIf { it.requestId == form.requestId }?.copy(groups = groups) ?: s.fix) }
    }

    // ---- Документы и анкета ----

    fun openDocuments(athlete: Athlete) {
        // Replaces any form already open. The new form starts with loading = true and empty values
        // until the reply arrives.
        _state.update { it.copy(documents = DocumentsForm(athlete.id, athlete.fullName, guarded = athlete.guarded)) }
        viewModelScope.launch {
            runCatching { api.documents(athlete.id) }
                .onSuccess { d ->
                    _state.update { s ->
                        val form = s.documents?.takeIf { it.athleteId == athlete.id } ?: return@update s
                        // The reply is applied only if the open form is still for this child;
                        // otherwise the state comes back unchanged. values and baseline get the
                        // same map, so the form starts clean, and canSubmit mirrors whether the
                        // server reports the questionnaire as saved.
                        s.copy(
                            documents = form.copy(
                                loading = false,
                                values = d.data,
                                baseline = d.data,
                                updatedAt = d.updatedAt.orEmpty(),
                                isSaved = d.saved,
                                canSubmit = d.saved,
                                kinds = DOC_KINDS,
                            ),
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(documents = null, error = userMessage(e)) } }
        }
    }

    fun closeDocuments() = _state.update { it.copy(documents = null) }

    fun dismissSavedReport() = _state.update { it.copy(documents = it.documents?.copy(savedReport = null)) }

    /**
     * Clears jumpToAnketa once the screen reports the questionnaire as shown.
     */
    fun anketaShown() = _state.update { it.copy(documents = it.documents?.copy(jumpToAnketa = false)) }

    /**
     * A single field edit goes through the same merge as a batch edit.
     */
    fun editDocument(key: String, value: String) = editDocuments(mapOf(key to value))

    /**
     * New values are merged over the old ones, with the new value winning for each key. savedNow
     * is cleared because the form now differs from what was just saved. Does nothing without an
     * open form.
     */
    fun editDocuments(values: Map<String, String>) =
        _state.update { it.copy(documents = it.documents?.let { f -> f.copy(values = f.values + values, savedNow = false) }) }

    /** Сохранить анкету, затем [then]. */
    fun saveDocuments(then: () -> Unit = {}) {
        // The form is captured before saving. Nothing happens without an open form.
        val form = _state.value.documents ?: return
        _state.update { it.copy(documents = form.copy(saving = true)) }
        viewModelScope.launch {
            // Sends the values along with the updatedAt last received. On success, baseline
            // becomes the snapshot's values, not the current ones, so edits typed during the save
            // still count as unsaved. updatedAt keeps the old value when the reply has none.
            runCatching { api.saveDocuments(form.athleteId, form.values, form.updatedAt) }
                .onSuccess { saved ->
                    _state.update { s ->
                        s.copy(
                            documents = s.documents?.takeIf { it.athleteId == form.athleteId }?.copy(
                                saving = false, baseline = form.values, isSaved = true, canSubmit = true, savedNow = true,
                                updatedAt = saved.updatedAt ?: form.updatedAt,
                            ) ?: s.documents,
                            notice = "Анкета сохранена.",
                        )
                    }
                    // then runs only after a successful save, once the state already shows it. On
                    // failure it is never called.
                    then()
                }
                .onFailure { e ->
                    _state.update { it.copy(documents = it.documents?.copy(saving = false), error = userMessage(e)) }
                }
        }
    }

    fun openDocument(kind: DocKind) {
        val form = _state.value.documents ?: return
        // The viewer id is the kind key with a "doc-" prefix. As in openFile, the reply is applied
        // only while this exact object is still being viewed.
        val opened = ViewedFile("doc-${kind.key}", kind.label, loading = true)
        _state.update { it.copy(viewing = opened) }
        viewModelScope.launch {
            runCatching { api.documentBytes(form.athleteId, kind.key) }
                .onSuccess { (bytes, mime) ->
                    _state.update { if (it.viewing !== opened) it else it.copy(viewing = opened.copy(loading = false, bytes = bytes, mime = mime)) }
                }
                .onFailure { e -> _state.update { if (it.viewing !== opened) it else it.copy(viewing = null, error = userMessage(e)) } }
        }
    }

    /** Отправить черновик заявки (с анкетой, если она открыта). */
    fun submit(draft: ru.pelvovan.app.data.remote.PoolRequest?) {
        // A null draft does nothing.
        val id = draft?.id ?: return
        submitRequest(id)
    }

    fun submitRequest(id: String) {
        _state.update { it.copy(submitting = true, error = null) }
        // The open documents form is passed only when it has unsaved changes, otherwise null.
        // submitting is set before the launch.
        viewModelScope.launch { submitRequestBody(_state.value.documents?.takeIf { it.dirty }, id) }
    }

    /** Анкета устарела на сервере: перечитываем её. */
    internal fun reopenIfStale(error: Throwable, athleteId: String) {
        // Acts only on errors whose message contains "409". The form is then reopened through
        // openDocuments, which reloads it from the server and replaces the local edits.
        if (error.message?.contains("409") != true) return
        _state.value.athletes.firstOrNull { it.id == athleteId }?.let(::openDocuments)
    }

    // ---- Справки ----

    fun estimateCertificate(athleteId: String, from: String, to: String?) {
        viewModelScope.launch {
            // A failed estimate clears the previous one without showing an error.
            runCatching { api.certificateEstimate(athleteId, from, to) }
                .onSuccess { e -> _state.update { it.copy(certEstimate = e) } }
                .onFailure { _state.update { it.copy(certEstimate = null) } }
        }
    }

    fun clearEstimate() = _state.update { it.copy(certEstimate = null) }

    fun uploadCertificateFile(athlete: Athlete, kind: String, from: String?, to: String?, file: PickedFile) {
        // Resets fileSent and error before the upload, so an earlier success or failure does not
        // stay on screen.
        _state.update { it.copy(sendingFile = true, fileSent = false, error = null) }
        viewModelScope.launch {
            runCatching {
                // The file is uploaded first, and its id becomes attachmentId. from and to may be
                // null for kinds without a period.
                val uploaded = api.uploadFile(file, "certificate")
                api.uploadCertificate(CertificateRequest(athleteId = athlete.id, kind = kind, attachmentId = uploaded.id, absentFrom = from, absentTo = to))
            }.onSuccess {
                // On success the estimate is cleared and the whole cabinet is refreshed.
                _state.update { it.copy(sendingFile = false, fileSent = true, certEstimate = null, notice = "Справка отправлена администратору.") }
                refresh()
            }.onFailure { e -> _state.update { it.copy(sendingFile = false, error = userMessage(e)) } }
        }
    }

    fun sendingSeen() = _state.update { it.copy(fileSent = false) }

    /**
     * Same as sendingSeen.
     */
    fun clearFileSent() = sendingSeen()

    // ---- Согласие на съёмку ----

    /** Ответ на запрос согласия; null — «решу позже». */
    fun answerPhotoConsent(consent: Boolean?) {
        // Does nothing when no question is pending.
        val asked = _state.value.photoConsentAsk ?: return
        // null ("decide later") only closes the dialog, with no server call. photoConsentAsked
        // stays true, so the question is not asked again in this ViewModel.
        if (consent == null) {
            _state.update { it.copy(photoConsentAsk = null) }
            return
        }
        _state.update { it.copy(photoConsentBusy = true) }
        // The answer for all the children who were asked is passed to answerPhotoConsentAndReload.
        viewModelScope.launch { answerPhotoConsentAndReload(asked, consent) }
    }

    fun setPhotoConsent(athlete: Athlete, consent: Boolean) {
        _state.update { it.copy(photoConsentBusy = true) }
        viewModelScope.launch {
            // Answers for a single child. After success the children are reloaded, and a failure
            // of that reload is ignored.
            runCatching { api.answerPhotoConsent(consent, athlete.id) }
                .onSuccess { _state.update { it.copy(photoConsentBusy = false, notice = consentSavedText(consent)) }; runCatching { reloadAthletes() } }
                .onFailure { e -> _state.update { it.copy(photoConsentBusy = false, error = userMessage(e)) } }
        }
    }

    // ---- Уведомления и переписка ----

    fun loadNotifications() {
        viewModelScope.launch {
            // A failed fetch shows an error, but the mark-as-read call below still runs, and its
            // own failure is ignored.
            runCatching { api.notifications().items }
                .onSuccess { n -> _state.update { it.copy(notifications = n) } }
                .onFailure { e -> _state.update { it.copy(error = userMessage(e)) } }
            runCatching { api.markNotificationsRead() }
        }
    }

    /** Удалить все уведомления ([all]) или только прочитанные. */
    fun clearNotifications(all: Boolean) {
        // The work is done by ClearNotificationsBlock, which gets this ViewModel and the coroutine
        // scope.
        viewModelScope.launch { ClearNotificationsBlock(all, this@ClientViewModel)(this) }
    }

    internal suspend fun loadChat() {
        // Each message becomes a ChatLine, with mine true for messages not from staff. A failed
        // call keeps the previous chat.
        runCatching { api.chat().items }.onSuccess { items ->
            _state.update { s -> s.copy(chat = items.map { ChatLine(it.id, it.body, !it.fromStaff, it.createdAt) }) }
        }
    }

    /** Лента кабинета обновляется вместе с чатом. */
    internal suspend fun loadChatFeed() {
        // Unlike loadNotifications, this marks nothing as read and ignores failures.
        runCatching { api.notifications().items }.onSuccess { n -> _state.update { it.copy(notifications = n) } }
    }

    fun openChat() {
        viewModelScope.launch { loadChat() }
    }

    fun ask(body: String, file: PickedFile?, topic: String = "other") {
        // busy and askSent are reset before performAsk runs, so a previous send does not show as
        // done.
        _state.update { it.copy(busy = true, askSent = false, error = null) }
        viewModelScope.launch { performAsk(file, body, topic) }
    }

    // ---- Успехи ----

    fun loadAwards() {
        // Needs a selected child. Without one, nothing is loaded.
        val athlete = _state.value.selected ?: return
        _state.update { it.copy(awardsLoading = true, awardsFailed = false) }
        viewModelScope.launch {
            // On failure the old awards stay and awardsFailed is set.
            runCatching { api.awards(athlete.id) }
                .onSuccess { a -> _state.update { it.copy(awards = a, awardsLoading = false) } }
                .onFailure { _state.update { it.copy(awardsLoading = false, awardsFailed = true) } }
            // The hall titles load after the awards call, whatever its outcome. Failures there are
            // ignored.
            runCatching { api.hall().titles }.onSuccess { h -> _state.update { it.copy(hall = h) } }
        }
    }

    // ---- Мероприятия ----

    fun loadEvents() {
        _state.update { it.copy(eventsLoading = true) }
        viewModelScope.launch {
            runCatching { api.events().items }
                .onSuccess { events ->
                    _state.update { it.copy(events = events, eventsLoading = false) }
                    // Passes on only the cover ids not yet present as keys in eventCovers. A key
                    // that maps to null also counts as present.
                    val missing = events.mapNotNull { it.coverId }.filter { it !in _state.value.eventCovers }
                    EventCoversLoader(missing, this@ClientViewModel).load()
                }
                .onFailure { e -> _state.update { it.copy(eventsLoading = false, error = userMessage(e)) } }
        }
    }

    /**
     * Neither event action sets a busy flag. After success the events list is reloaded, which also
     * loads covers that are still absent.
     */
    fun signUpForEvent(eventId: String, athleteId: String) = eventAction("Записали.") { api.signUpForEvent(eventId, athleteId) }

    fun cancelEventSignup(eventId: String, athleteId: String) = eventAction("Запись отменена.") { api.cancelEventSignup(eventId, athleteId) }

    private fun eventAction(done: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess { _state.update { it.copy(notice = done) }; loadEvents() }
                .onFailure { e -> _state.update { it.copy(error = userMessage(e)) } }
        }
    }

    // ---- Фото и видео ----

    fun loadMedia() {
        // mediaFailed is reset so a retry starts clean.
        _state.update { it.copy(mediaLoading = true, mediaFailed = false) }
        viewModelScope.launch {
            runCatching { api.mediaList().items }
                .onSuccess { posts ->
                    _state.update { it.copy(media = posts, mediaLoading = false) }
                    val known = _state.value.mediaThumbs.keys
                    // Each file is keyed "postId/fileId"; for example, post "p1" with file "f2"
                    // gives "p1/f2". Pairs whose key is already in mediaThumbs are skipped before
                    // loadThumbsLoop runs.
                    loadThumbsLoop(posts.flatMap { p -> p.files.map { p.id to it } }.filter { (p, f) -> "$p/${f.id}" !in known }, this@ClientViewModel)
                }
                .onFailure { _state.update { it.copy(mediaLoading = false, mediaFailed = true) } }
        }
    }

    fun retryMedia() = loadMedia()

    fun openShot(post: MediaPost, file: MediaFile) {
        // The title is the post's author name, or "Снимок" if there is none. viewingPostId records
        // which post the shot belongs to.
        val opened = ViewedFile(file.id, post.authorName ?: "Снимок", loading = true)
        _state.update { it.copy(viewing = opened, viewingPostId = post.id) }
        viewModelScope.launch {
            runCatching { api.mediaFileBytes(post.id, file.id) }
                .onSuccess { (bytes, mime) ->
                    _state.update { if (it.viewing !== opened) it else it.copy(viewing = opened.copy(loading = false, bytes = bytes, mime = mime)) }
                }
                .onFailure { e -> _state.update { if (it.viewing !== opened) it else it.copy(viewing = null, viewingPostId = null, error = userMessage(e)) } }
        }
    }

    fun saveShot(postId: String, fileId: String) {
        // The bytes already shown are reused only when the viewer holds this same file and has
        // finished loading. Otherwise null is passed, and runSaveShot gets only the ids.
        val opened = _state.value.viewing?.takeIf { it.id == fileId && it.bytes != null }
        _state.update { it.copy(mediaSaving = true) }
        viewModelScope.launch { runSaveShot(opened, postId, fileId) }
    }

    fun hideShot(post: MediaPost) {
        // The post id stays in mediaHiding while the call runs and is removed on both success and
        // failure.
        _state.update { it.copy(mediaHiding = it.mediaHiding + post.id) }
        viewModelScope.launch {
            runCatching { api.hideMedia(post.id) }
                .onSuccess { _state.update { s -> s.copy(media = s.media.filter { it.id != post.id }, mediaHiding = s.mediaHiding - post.id, notice = "Снимок скрыт.") } }
                .onFailure { e -> _state.update { it.copy(mediaHiding = it.mediaHiding - post.id, error = userMessage(e)) } }
        }
    }

    fun playVideo(post: MediaPost, file: MediaFile) {
        // Playback is shown at once without a source, and the source is filled in when it arrives.
        _state.update { it.copy(playing = MediaPlayback(post.id, file.id)) }
        viewModelScope.launch {
            runCatching { api.mediaFileSource(post.id, file.id) }
                .onSuccess { src -> _state.update { s -> s.copy(playing = s.playing?.takeIf { it.fileId == file.id }?.copy(source = src)) } }
                .onFailure { videoFailed() }
        }
    }

    fun stopVideo() = _state.update { it.copy(playing = null) }

    /**
     * Does nothing when no video is playing.
     */
    fun videoFailed() = _state.update { it.copy(playing = it.playing?.copy(failed = true)) }

    fun openVideoExternally(post: MediaPost, file: MediaFile) {
        // Fetches the source again and opens its url outside the app.
        viewModelScope.launch {
            runCatching { api.mediaFileSource(post.id, file.id) }
                .onSuccess { openUrl(it.url) }
                .onFailure { e -> _state.update { it.copy(error = userMessage(e)) } }
        }
    }

    // ---- Второй родитель ----

    private fun guardianAction(done: String?, block: suspend () -> Unit) {
        // Works like act but uses guardianBusy, and reloads only the guardians list instead of the
        // whole cabinet.
        _state.update { it.copy(guardianBusy = true, error = null) }
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess {
                    // A failed reload keeps the previous guardians. A null done keeps the current
                    // notice, since invite creation shows the link dialog instead.
                    val guardians = runCatching { api.guardians() }.getOrNull()
                    _state.update { it.copy(guardianBusy = false, guardians = guardians ?: it.guardians, notice = done ?: it.notice) }
                }
                .onFailure { e -> _state.update { it.copy(guardianBusy = false, error = userMessage(e)) } }
        }
    }

    fun createGuardianInvite(athlete: Athlete, name: String, phone: String) = guardianAction(null) {
        val link = api.inviteGuardian(athlete.id, GuardianInviteRequest(name = name, phone = phone))
        // The new link is stored under its id and shown in the link dialog.
        _state.update { it.copy(guardianLinks = it.guardianLinks + (link.id to link), guardianLinkShown = link) }
    }

    fun reinviteGuardian(invite: GuardianInvite) = guardianAction(null) {
        // The old invite is cancelled first; if that call fails, the block stops and no new invite
        // is created. The new one reuses the name and phone, blank when missing.
        api.cancelGuardianInvite(invite.id)
        val link = api.inviteGuardian(invite.athleteId, GuardianInviteRequest(name = invite.name.orEmpty(), phone = invite.phone.orEmpty()))
        _state.update { it.copy(guardianLinks = it.guardianLinks + (link.id to link), guardianLinkShown = link) }
    }

    fun cancelGuardianInvite(invite: GuardianInvite) = guardianAction("Приглашение отменено.") { api.cancelGuardianInvite(invite.id) }

    fun unlinkGuardian(guardian: Guardian) = guardianAction("Второй родитель больше не видит ребёнка.") {
        api.removeGuardian(guardian.athleteId, guardian.userId)
    }

    fun acceptGuardianInvite(text: String) {
        // The token is taken from the pasted text. When none is found, an error is shown and no
        // request is made.
        val token = guardianInviteToken(text)
        if (token == null) {
            _state.update { it.copy(error = "В ссылке нет приглашения — скопируйте её целиком.") }
            return
        }
        // Children are reloaded inside the action, so the new child is in the list before the
        // notice appears.
        guardianAction("Готово: ребёнок появился в вашем списке.") { api.acceptGuardianInvite(token); reloadAthletes() }
    }

    /** Попросить доступ к ребёнку из заявки [requestId], которого уже записал другой родитель. */
    fun askGuardianAccess(requestId: String) = guardianAction("Запрос отправлен основному родителю.") {
        // If the request is not in the cached list, every field is sent as null. firstName is the
        // text before the first space of athleteName, so "Маша Иванова" gives "Маша"; a name with
        // no space is sent whole.
        val request = _state.value.requests.firstOrNull { it.id == requestId }
        api.askGuardianAccess(
            GuardianAskBody(
                athleteId = request?.athleteId,
                firstName = request?.athleteName?.substringBefore(' '),
                birthDate = request?.childBirthDate,
            ),
        )
        // The access dialog closes only after the call succeeds. On failure it stays open and the
        // error is shown.
        _state.update { it.copy(askAccessFor = null) }
    }

    fun closeAccessAsk() = _state.update { it.copy(askAccessFor = null) }

    fun approveGuardianRequest(request: GuardianAccessRequest) = guardianAction("Доступ дан.") { api.approveGuardianRequest(request.id) }

    fun declineGuardianRequest(request: GuardianAccessRequest) = guardianAction("Запрос отклонён.") { api.declineGuardianRequest(request.id) }

    fun renewGuardianAsk(ask: GuardianAsked) = guardianAction("Запрос отправлен снова.") { api.renewGuardianAsk(ask.id) }

    fun cancelGuardianAsk(ask: GuardianAsked) = guardianAction("Запрос отменён.") { api.cancelGuardianAsk(ask.id) }

    fun guardianLinkCopied() = _state.update { it.copy(notice = "Ссылка скопирована.") }

    fun closeGuardianLink() = _state.update { it.copy(guardianLinkShown = null) }
}

/** Документы, которые собираются из анкеты. */
internal val DOC_KINDS = listOf(DocKind("contract", "Договор"), DocKind("consent", "Согласие на обработку персональных данных"))
