/*
 * Holds the coach's signup-requests screen state in one StateFlow: the record list, which loads on
 * creation, and an inline form that either creates a record or re-submits an existing one. Form
 * changes come in through edit and pickStart. These start group start-plan loads through
 * StartPlanLoader and debounced family-hint lookups through hintJob. send turns the form into a
 * CoachSignupRequest, submits it, then clears the form, shows a success marker and reloads the
 * list. openForm or openFix must run first, because edit, pickStart and send return early while
 * form is null.
 */
package ru.pelvovan.app.ui.coach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.CoachRequestItem
import ru.pelvovan.app.data.remote.CoachSignupRequest
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.coachFamilyHint
import ru.pelvovan.app.data.remote.coachRequests
import ru.pelvovan.app.data.remote.createCoachSignup
import ru.pelvovan.app.data.remote.fixCoachSignup
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.common.StartChoice
import ru.pelvovan.app.ui.common.StartPlanLoader

/**
 * State holder for the coach's signup requests screen: the list of records they
 * submitted and the inline new-record form.
 */
class CoachRequestsViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(CoachRequestsState())
    val state: StateFlow<CoachRequestsState> = _state.asStateFlow()
    /**
     * Cached once api.me() succeeds; while it is null, group loading does not filter by coach.
     */
    private var myId: String? = null
    private val starts = StartPlanLoader(viewModelScope, api)
    private var hintJob: Job? = null

    // Serialises list loads so an early request can't overwrite a later (retry/reload) result.
    private var loadRequest = 0

    init { load() }

    fun load() {
        // Each load takes a new token. Example: load A gets 1 and a retry gets 2; when A finishes,
        // 1 != 2, so its result is dropped.
        val request = ++loadRequest
        _state.update { it.copy(loading = true, failed = false) }
        viewModelScope.launch {
            val result = runCatching { api.coachRequests() }
            // A stale load also skips clearing loading, which is left to the newer request.
            if (request != loadRequest) return@launch
            result.onSuccess { r ->
                _state.update { it.copy(loaded = true, failed = false, items = r.items, counts = r.counts) }
            }.onFailure { _state.update { it.copy(failed = true) } }
            // Runs after both success and failure, so the spinner always ends for the latest
            // request.
            _state.update { it.copy(loading = false) }
        }
    }

    private fun loadGroups() {
        _state.update { it.copy(groupsLoading = true, groupsFailed = false) }
        viewModelScope.launch {
            // me() is retried on each group load until it succeeds once.
            if (myId == null) runCatching { api.me() }.onSuccess { myId = it.id }
            runCatching { api.groups(1).items }.onSuccess { all ->
                val me = myId
                // Only active groups are kept, and only this coach's groups if the id is known;
                // otherwise every active group is shown.
                _state.update { it.copy(groups = all.filter { g -> g.active && (me == null || g.coachId == me) }, groupsFailed = false) }
            }.onFailure { _state.update { it.copy(groupsFailed = true) } }
            _state.update { it.copy(groupsLoading = false) }
        }
    }

    /**
     * Opens the «new record» form. [group] prefills the target group.
     */
    fun openForm(group: Group? = null) {
        // Captured before the update; a fix form counts as no form, so it is replaced rather than
        // continued.
        val opening = _state.value.form?.takeIf { it.fixId == null }
        _state.update { s ->
            val fresh = s.form?.takeIf { it.fixId == null } ?: CoachSignupForm()
            s.copy(
                form = if (group != null) fresh.copy(groupId = group.id) else fresh,
                hint = s.form?.takeIf { it.fixId == null }?.let { s.hint },
            )
        }
        loadGroups()
        _state.value.form?.let { f ->
            if (opening == null) {
                hintJob?.cancel()
                starts.cancel()
            }
            // Example: the form is reopened with the same group and an answer already present, so
            // no reload happens; a changed group or a missing answer triggers one.
            if (f.groupId != null && (opening?.groupId != f.groupId || f.start.answer == null)) loadStart(f)
        }
    }

    /**
     * Opens the form pre-filled to re-submit [item]. On submit the existing record is
     * fixed instead of creating a new one; its review note is shown for context.
     */
    fun openFix(item: CoachRequestItem) {
        starts.cancel()
        _state.update {
            it.copy(
                form = CoachSignupForm(
                    fixId = item.id,
                    // local re-normalize
                    phone = phoneDigits(item.phone ?: ""),
                    parentName = item.parentName ?: "",
                    lastName = item.lastName ?: "",
                    firstName = item.firstName ?: "",
                    middleName = item.middleName ?: "",
                    birthDate = item.birthDate ?: "",
                    birthYear = if (item.birthDate.isNullOrBlank()) item.birthYear else null,
                    groupId = item.groupId,
                    comment = item.comment ?: "",
                    consent = true,
                    start = StartChoice(item.startDate?.take(10) ?: ""),
                    startUnchecked = item.startDate.isNullOrBlank(),
                    returnNote = item.reviewNote?.takeIf(String::isNotBlank),
                ),
                hint = null,
            )
        }
        loadGroups()
        _state.value.form?.let {
            // The hint for prefilled data is requested at once, subject to the usual 500 ms delay.
            refreshHint(it)
            if (it.groupId != null) loadStart(it)
        }
    }

    fun retryGroups() = loadGroups()

    fun closeForm() {
        // Pending lookups are stopped; the start callback would write nothing anyway once form is
        // null.
        hintJob?.cancel()
        starts.cancel()
        _state.update { it.copy(form = null, hint = null) }
    }

    fun edit(change: (CoachSignupForm) -> CoachSignupForm) {
        val before = _state.value.form ?: return
        // Any edit clears the previous send error.
        val next = change(before).copy(error = null)
        _state.update { it.copy(form = next) }
        if (next.groupId != before.groupId) loadStart(next)
        // Only phone, last name and parent name feed the family hint.
        if (before.phone != next.phone || before.lastName != next.lastName || before.parentName != next.parentName) {
            refreshHint(next)
        }
    }

    private fun refreshHint(f: CoachSignupForm) {
        // Cancelling the previous job debounces the lookup, so only the latest edit can set the
        // hint.
        hintJob?.cancel()
        val digits = f.phone
        // A partly typed phone suppresses the hint, even when the names would qualify.
        if (digits.isNotEmpty() && !phoneComplete(digits)) {
            _state.update { it.copy(hint = null) }
            return
        }
        val phone = digits.takeIf { phoneComplete(it) }?.let(::phoneForServer)
        // Trimmed names of one character or fewer are ignored.
        val lastName = f.lastName.trim().takeIf { it.length > 1 }
        val parent = f.parentName.trim().takeIf { it.length > 1 }
        if (phone == null && lastName == null && parent == null) {
            _state.update { it.copy(hint = null) }
            return
        }
        hintJob = viewModelScope.launch {
            // The wait is cancelled if another edit arrives within 500 ms. A failed call leaves
            // the current hint unchanged; a kind of "none" clears it.
            delay(500)
            runCatching { api.coachFamilyHint(phone, lastName, parent) }
                .onSuccess { h -> _state.update { it.copy(hint = h.takeUnless { x -> x.kind == "none" }) } }
        }
    }

    fun pickStart(date: String) {
        val f = _state.value.form ?: return
        // Choosing a date clears the unchecked-start mark.
        val next = f.copy(start = f.start.copy(date = date), startUnchecked = false, error = null)
        _state.update { it.copy(form = next) }
        loadStart(next)
    }

    fun retryStart() {
        _state.value.form?.let(::loadStart)
    }

    private fun loadStart(f: CoachSignupForm) {
        // The callback applies its transform to whatever form is current when the result arrives,
        // so edits made in between are kept; it does nothing if the form has been closed.
        starts.load(f.groupId, f.start.date, f.year, { transform ->
            _state.update { s -> s.copy(form = s.form?.let { it.copy(start = transform(it.start)) }) }
        })
    }

    fun send() {
        val f = _state.value.form ?: return
        // Sends only when the form's canSend allows; f is the snapshot used for the body and the
        // success message.
        if (!f.canSend) return
        _state.update { it.copy(form = f.copy(sending = true, error = null)) }
        // Blank optional fields go as null, and birthYear is sent only without a birthDate.
        val body = CoachSignupRequest(
            phone = phoneForServer(f.phone),
            parentName = f.parentName.trim(),
            lastName = f.lastName.trim(),
            firstName = f.firstName.trim(),
            middleName = f.middleName.trim().ifBlank { null },
            birthDate = f.birthDate.ifBlank { null },
            birthYear = f.birthYear.takeIf { f.birthDate.isBlank() },
            groupId = f.groupId,
            consentConfirmed = f.consent,
            comment = f.comment.trim().ifBlank { null },
            startDate = f.start.toSend,
        )
        viewModelScope.launch {
            runCatching {
                // A re-submit fixes the existing record; otherwise create new.
                if (f.fixId != null) api.fixCoachSignup(f.fixId, body) else api.createCoachSignup(body)
            }.onSuccess { created ->
                hintJob?.cancel()
                starts.cancel()
                // Example: "Ivanova", " Anna ", "" gives "Ivanova Anna".
                val childName = listOf(f.lastName, f.firstName, f.middleName)
                    .map(String::trim)
                    .filter(String::isNotEmpty)
                    .joinToString(" ")
                _state.update {
                    it.copy(
                        form = null,
                        hint = null,
                        sent = SentCoachRequest(
                            childName = childName,
                            created = created,
                            resubmitted = f.fixId != null,
                        ),
                    )
                }
                // The list is reloaded while the success dialog is showing, so the new or fixed
                // record appears.
                load()
            }.onFailure { e ->
                val text = e.userMessage().ifBlank { "Не отправилось — попробуйте ещё раз" }
                _state.update {
                    // Works on the current form; if it was closed meanwhile, it stays null.
                    it.copy(form = it.form?.copy(
                        sending = false,
                        error = text,
                    ))
                }
            }
        }
    }

    /** Dismisses the post-submit success dialog. The record list is already reloaded. */
    fun dismissSent() = _state.update { it.copy(sent = null) }
}
