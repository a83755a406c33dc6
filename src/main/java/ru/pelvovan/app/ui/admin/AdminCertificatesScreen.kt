/*
 * Renders the admin inbox: a live queue of pending requests and certificates filtered by status,
 * kind and search text, plus an archive view. All data comes from AdminViewModel state. The screen
 * itself holds only local holders that record which dialog is open and for which request. Each
 * local dialog shows while its holder is non-null and closes by setting it back to null. Dialogs
 * driven by view-model state close through view-model callbacks instead. Archive mode replaces the
 * queue body with the archive section and makes the search field edit the archive query.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.PoolRequest

/**
 * Status filter chips. Each key goes to setQueueStatus, and the title is the chip label.
 */
private val QUEUE_STATUSES = listOf("pending" to "Ждут", "approved" to "Одобрены", "rejected" to "Отклонены")
/**
 * Kind filter chips. The key is compared with state.queueKind to highlight a chip, and the same
 * kind value filters both requests and certificates.
 */
private val QUEUE_KINDS = listOf("all" to "Всё", QUEUE_CERTS to "Справки", "signup" to "Записи", "absence" to "Пропуски")

/**
 * «Входящие»: заявки и справки, ждущие решения (принять, отклонить, вернуть на исправление,
 * спор по чеку, пропуски), и архив решённого с поиском.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AdminCertificatesScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    // The screen recomposes whenever the view model publishes a new state.
    val state by viewModel.state.collectAsState()
    // Each holder here is remembered for the screen's lifetime and names the request its dialog
    // acts on; null means the dialog is closed.
    val twinAsk = remember { mutableStateOf<PoolRequest?>(null) }
    val approvingCoach = remember { mutableStateOf<PoolRequest?>(null) }
    val disputing = remember { mutableStateOf<PoolRequest?>(null) }
    val approvingRemoval = remember { mutableStateOf<PoolRequest?>(null) }
    val rejecting = remember { mutableStateOf<PoolRequest?>(null) }
    val returning = remember { mutableStateOf<PoolRequest?>(null) }
    val closingDispute = remember { mutableStateOf<PoolRequest?>(null) }
    // Athlete id whose documents screen replaces this whole screen while it is set.
    val documentsFor = remember { mutableStateOf<String?>(null) }
    val absenceAsk = remember { mutableStateOf<AbsenceAnswerAsk?>(null) }
    // Extra line for the file viewer title. Receipt and file buttons set it, and the certificate
    // snapshot button clears it.
    val fileHint = remember { mutableStateOf<String?>(null) }
    // Early return: while documents are open, nothing below is composed, including the back
    // handler and the dialogs. Going back from the documents screen resets the holder and brings
    // the inbox back.
    documentsFor.value?.let { id -> return AthleteDocumentsScreen(id) { documentsFor.value = null } }
    // Registered after the early return, so it is active only while the inbox itself is shown.
    PoolBackHandler(onBack = onBack)

    // Twin dialog callbacks: the first marks the same child through sameChild, the second approves
    // with twin = "different", and the third only closes. Each one clears twinAsk.
    twinAsk.value?.let { r ->
        TwinApproveDialog(r, { viewModel.sameChild(r, it); twinAsk.value = null },
            { viewModel.decide(r, true, twin = "different"); twinAsk.value = null }, { twinAsk.value = null })
    }
    // Confirm clears its own holder after onYes, so these lambdas only call the view model.
    approvingCoach.value?.let { r -> Confirm("Одобрить запись от тренера?", r.who, approvingCoach) { viewModel.approveCoach(r, null) } }
    approvingRemoval.value?.let { r -> Confirm("Убрать ребёнка из бассейна?", r.who, approvingRemoval) { viewModel.decide(r, true) } }
    closingDispute.value?.let { r -> Confirm("Закрыть спор без изменений?", r.who, closingDispute) { viewModel.closeDispute(r) } }
    // Agreeing to a dispute passes the chosen action, the amount and the whole split result to
    // decide, then closes the dialog.
    disputing.value?.let { r -> DisputeAgreeDialog(r, { viewModel.decide(r, true, it.action, amount = it.amount, split = it); disputing.value = null }, { disputing.value = null }) }
    // Rejecting and returning share NoteDialog and differ only in title and action.
    rejecting.value?.let { r -> NoteDialog("Отклонить — причина", r, rejecting) { viewModel.decide(r, false, it) } }
    returning.value?.let { r -> NoteDialog("Вернуть на исправление", r, returning) { viewModel.returnRequest(r, it) } }
    // A blank note from the absence dialog is sent as null.
    absenceAsk.value?.let { a ->
        AbsenceAnswerDialog(a, { viewModel.resolveAbsence(a.request, a.outcome, it.ifBlank { null }); absenceAsk.value = null }, { absenceAsk.value = null })
    }
    // These dialogs are driven by view-model state and close through its callbacks, not through
    // local holders.
    state.twinRetry?.let { TwinRetryDialog(it, viewModel::approveTwinRetry, viewModel::closeTwinRetry) }
    state.reopen?.let { SickReopenDialog(it, viewModel::reopen, viewModel::closeReopen) }
    // Only first-month prompts whose target is Approve appear here; any other target is not shown
    // on this screen.
    state.firstMonth?.takeIf { it.target is FirstMonthTarget.Approve }?.let { FirstMonthDialog(it, viewModel::confirmFirstMonth, viewModel::closeFirstMonth) }
    // The preview's cells are read with !!, so recountCells must carry a preview with cells. The
    // result goes to recountWithCells, and dismissing calls closeRecountCells.
    state.recountCells?.let { rc ->
        SickCellsDialog(rc.cert.id, rc.cert.athleteName ?: "Справка", rc.cert.absentFrom, rc.cert.absentTo, rc.preview, rc.preview.cells!!, true, { viewModel.recountWithCells(rc, it) }, viewModel::closeRecountCells)
    }
    state.loginPassword?.let { LoginPasswordDialog(it, viewModel::closeLoginPassword) }
    // The hint becomes a second line of the viewer title. listOfNotNull drops a missing title or
    // hint, so with no hint the title is unchanged.
    state.viewing?.let { f -> FileViewer(f.copy(title = listOfNotNull(f.title, fileHint.value).joinToString("\n")), viewModel::closeFile) }

    // Archive mode filters the archived requests, otherwise the live ones. Both use queueKind and
    // queueQuery, not archiveQuery.
    val requests = queueRequests(if (state.archiveMode) state.archiveRequests else state.requests, state.queueKind, state.queueQuery)
    LazyColumn(Modifier.fillMaxWidth()) {
        // The header item is shown in both modes: title, filter chips, search field and notes.
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                ScreenHeader("Входящие", if (state.archiveMode) "архив" else "ждут решения", onBack)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // In the live queue the "pending" chip is always highlighted; in archive mode
                    // the highlight follows archiveStatus.
                    val status = if (state.archiveMode) state.archiveStatus else "pending"
                    QUEUE_STATUSES.forEach { (key, title) -> Pick(title, key == status) { viewModel.setQueueStatus(key) } }
                    QUEUE_KINDS.forEach { (key, title) -> Pick(title, key == state.queueKind) { viewModel.setQueueKind(key) } }
                }
                // The field edits whichever query is active. In archive mode every change also
                // calls searchArchive, while the live queue only stores queueQuery, which filters
                // the lists above.
                PoolField(
                    if (state.archiveMode) state.archiveQuery else state.queueQuery,
                    { q -> if (state.archiveMode) { viewModel.setArchiveQuery(q); viewModel.searchArchive() } else viewModel.setQueueQuery(q) },
                    placeholder = "Фамилия или телефон",
                )
                AdminNotes(state, viewModel)
            }
        }
        // Archive mode ends the list here, after the header, so none of the queue sections below
        // are added.
        if (state.archiveMode) {
            archive(state, viewModel, requests)
            return@LazyColumn
        }
        val certificates = queueCertificates(state.pending, state.queueKind, state.queueQuery)
        // The all-done item appears only when both the filtered requests and the filtered
        // certificates are empty.
        if (requests.isEmpty() && certificates.isEmpty()) item(content = allDoneEmptyStateLambda)
        // Keys are prefixed ("r", "c", "ret", "ac", "ar") so that equal ids from different lists
        // cannot collide in one LazyColumn. Absence reports get their own row and skip the
        // standard buttons.
        items(requests, key = { "r" + it.id }) { r ->
            if (r.absence != null) return@items AbsenceQueueRow(r, { absenceAsk.value = it })
            Column(Modifier.fillMaxWidth().poolBlock()) {
                Text(r.who, color = ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
                Text(listOfNotNull(kindShort(r.kind), r.comment).joinToString(" · "), color = neutral700, fontSize = 13.5.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each action is remembered per request, so it stays the same object until r
                    // changes. The approve action is handed the twin, coach, dispute and removal
                    // holders.
                    PoolButton("Принять", remember(r) { ApproveOrDecideAction(r, viewModel, twinAsk, approvingCoach, disputing, approvingRemoval) }, compact = true)
                    PoolButton("Вернуть", remember(r) { CardReturnAction(r, returning) }, PoolButtonVariant.Secondary, compact = true)
                    // Only receipt disputes offer closing the dispute without changes.
                    if (r.kind == "receipt_dispute") {
                        PoolButton("Закрыть спор", remember(r) { CardClosingDisputeAction(r, closingDispute) }, PoolButtonVariant.Secondary, compact = true)
                    }
                    // The documents and reject buttons are given documentsFor and rejecting to
                    // set.
                    Row { InboxRowButtons(r, documentsFor, rejecting) }
                    // Payment and dispute attachments are labelled "Чек", and all others "Файл".
                    val receipt = r.kind == "payment" || r.kind == "receipt_dispute"
                    if (r.attachmentId != null) PoolButton(if (receipt) "Чек" else "Файл", remember(r) { FileHintAction(r, receipt, viewModel, fileHint) }, PoolButtonVariant.Secondary, compact = true)
                }
            }
        }
        // The certificates heading is added only when there are certificates to show.
        if (certificates.isNotEmpty()) item { SectionKicker("Справки", Modifier.padding(horizontal = poolScreenPadding)) }
        items(certificates, key = { "c" + it.id }) { c ->
            Column(Modifier.fillMaxWidth().poolBlock()) {
                Text(c.athleteName ?: "Справка", color = ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
                Text(listOfNotNull(kindTitle(c.kind), c.validTo?.let { "до $it" }).joinToString(" · "), color = neutral700, fontSize = 13.5.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Certificates are accepted or refused directly through review, with no
                    // confirmation dialog.
                    PoolButton("Принять", { viewModel.review(c, true) }, compact = true)
                    PoolButton("Не принять", { viewModel.review(c, false) }, PoolButtonVariant.Ghost, destructive = true, compact = true)
                    // Clears the hint first, so a hint left from an earlier receipt does not reach
                    // this snapshot's title.
                    c.attachmentId?.let { id -> PoolButton("Снимок", { fileHint.value = null; viewModel.openFile(id, "${kindTitle(c.kind)} · ${c.athleteName.orEmpty()}") }, PoolButtonVariant.Secondary, compact = true) }
                }
            }
        }
        // Requests returned for correction are listed as plain lines with no actions.
        if (state.returned.isNotEmpty()) {
            item { SectionKicker("На исправлении", Modifier.padding(horizontal = poolScreenPadding)) }
            items(state.returned, key = { "ret" + it.id }) { r ->
                Text("${r.who} · ${kindShort(r.kind)}", Modifier.padding(horizontal = poolScreenPadding, vertical = 3.dp), color = neutral700, fontSize = 14.sp)
            }
        }
        // Decisions from state.decidedNow, each shown with its verb and result.
        if (state.decidedNow.isNotEmpty()) {
            item(content = recentlyDoneHeaderLambda)
            items(state.decidedNow) { d ->
                Text("${d.who} · ${d.verb} — ${d.result}", Modifier.padding(horizontal = poolScreenPadding), color = ink, fontSize = 14.sp)
            }
        }
        // Last item of the live queue; the archive's own last item leads back through
        // closeArchive.
        item { PoolButton("Архив", remember { OpenArchiveAction(viewModel) }, PoolButtonVariant.Ghost, compact = true) }
    }
}

/** Архив: решённые справки (пересчёт, вернуть больничный на проверку, удалить) и заявки. */
private fun androidx.compose.foundation.lazy.LazyListScope.archive(state: AdminState, viewModel: AdminViewModel, requests: List<PoolRequest>) {
    // The loading item and the nothing-found item exclude each other, because the empty state
    // needs archiveLoading to be false.
    if (state.archiveLoading) item(content = loadingLambda)
    if (!state.archiveLoading && requests.isEmpty() && state.archiveCertificates.isEmpty()) item(content = nothingFoundEmptyStateLambda)
    // Archived certificates are listed before archived requests.
    items(state.archiveCertificates, key = { "ac" + it.id }) { c ->
        Column(Modifier.fillMaxWidth().poolBlock()) {
            Text(c.athleteName ?: "Справка", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Any status other than "approved" reads as not accepted.
            Text("${kindTitle(c.kind)} · ${if (c.status == "approved") "принята" else "не принята"}", color = neutral700, fontSize = 13.5.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Recount and return-to-review apply only to sick leave; any certificate can be
                // deleted.
                if (c.kind == "sick_leave") {
                    PoolButton("Пересчитать", { viewModel.recountCertificate(c) }, PoolButtonVariant.Secondary, compact = true)
                    PoolButton("На проверку", { viewModel.askReopen(c) }, PoolButtonVariant.Secondary, compact = true)
                }
                PoolButton("Удалить", { viewModel.deleteCertificate(c) }, PoolButtonVariant.Ghost, destructive = true, compact = true)
            }
        }
    }
    // Archived requests are plain lines with no actions.
    items(requests, key = { "ar" + it.id }) { r ->
        Text("${r.who} · ${kindShort(r.kind)}", Modifier.padding(horizontal = poolScreenPadding, vertical = 3.dp), color = neutral700, fontSize = 14.sp)
    }
    // Last archive item: back to the queue, and clearing the certificate archive.
    item {
        Row(Modifier.padding(horizontal = poolScreenPadding), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PoolButton("К очереди", viewModel::closeArchive, PoolButtonVariant.Secondary, compact = true)
            PoolButton("Очистить архив справок", viewModel::clearCertificateArchive, PoolButtonVariant.Ghost, destructive = true, compact = true)
        }
    }
}

/**
 * Filter chip: primary style when picked, secondary otherwise.
 */
@Composable
private fun Pick(title: String, picked: Boolean, onClick: () -> Unit) =
    PoolButton(title, onClick, if (picked) PoolButtonVariant.Primary else PoolButtonVariant.Secondary, compact = true)

/** Подтверждение действия над заявкой. */
@Composable
private fun Confirm(title: String, who: String, open: MutableState<PoolRequest?>, onYes: () -> Unit) {
    // Dismissing or cancelling clears the holder. "Да" runs onYes first and only then clears the
    // holder.
    PoolDialog(title, { open.value = null }, actions = {
        PoolButton("Отмена", { open.value = null }, PoolButtonVariant.Secondary)
        PoolButton("Да", { onYes(); open.value = null })
    }) { Text(who, color = ink, fontSize = 15.sp) }
}

/** Заявка с комментарием: отказ или возврат на исправление. */
@Composable
private fun NoteDialog(title: String, request: PoolRequest, open: MutableState<PoolRequest?>, onSend: (String) -> Unit) {
    // The note is remembered inside the dialog, so it starts empty each time the dialog opens
    // again.
    val note = remember { mutableStateOf("") }
    // Send stays disabled until the note has non-blank text, and the note is passed on exactly as
    // typed.
    PoolDialog(title, { open.value = null }, actions = {
        PoolButton("Отмена", { open.value = null }, PoolButtonVariant.Secondary)
        PoolButton("Отправить", { onSend(note.value); open.value = null }, enabled = note.value.isNotBlank())
    }) {
        Text(request.who, color = ink, fontSize = 15.sp)
        // Multi-line field for the reason.
        PoolField(note.value, { note.value = it }, placeholder = "Что не так", singleLine = false)
    }
}
