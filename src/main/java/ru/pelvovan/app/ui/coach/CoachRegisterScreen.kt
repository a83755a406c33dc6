/*
 * Draws the register of one opened training session and sends the coach's actions on it to
 * CoachViewModel. CoachRegisterScreen reads CoachState, splits the roster into here, guests and
 * gone, counts the marks, and passes everything to sessionDetailsList. That function's
 * LazyListScope.sessionDetailsItems emits SessionCard, the offline notes and one RosterRow per
 * entry. Dialogs are driven by MutableState holders remembered in CoachRegisterScreen: rows and
 * buttons only put an entry, a post or true into a holder. On its next composition the screen
 * shows the matching dialog, which calls the view model and clears the holder. The small top-level
 * helpers wrap those holders or build the Russian status lines and messages.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.listOfNotNull
import kotlin.time.Clock
import kotlin.time.Instant
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.FoldKicker
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolSecondaryButton
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.PoolYellowButton
import ru.pelvovan.app.core.design.ProgressBar
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.admissionIssue
import ru.pelvovan.app.core.design.asText
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.rememberTimeChoice
import ru.pelvovan.app.core.design.savedWhen
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.local.PendingMark
import ru.pelvovan.app.data.remote.AbsenceFlag
import ru.pelvovan.app.data.remote.AwardGiven
import ru.pelvovan.app.data.remote.MarkResponse
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.SessionDetails
import ru.pelvovan.app.data.remote.hasStarted
import ru.pelvovan.app.data.remote.poolInstant
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_camera
import ru.pelvovan.app.resources.ic_chat_circle
import ru.pelvovan.app.resources.ic_megaphone
import ru.pelvovan.app.resources.ic_phone
import ru.pelvovan.app.ui.admin.FieldLabel
import ru.pelvovan.app.ui.common.BirthdayMark

/**
 * Reads the current CoachState through the collected State, so a composable caller recomposes
 * whenever the view model emits a new state; the get/set pairs below do the same for the
 * remembered dialog holders.
 */
private fun sessionState(stateDelegate: State<CoachState>): CoachState = stateDelegate.value

private fun commentFor(commentForDelegate: MutableState<RosterEntry?>): RosterEntry? = commentForDelegate.value

/**
 * A non-null entry in this holder makes CoachRegisterScreen show the comment dialog for that
 * entry; null hides it.
 */
internal fun setCommentFor(commentForDelegate: MutableState<RosterEntry?>, entry: RosterEntry?) {
    commentForDelegate.value = entry
}

private fun skillFor(skillForDelegate: MutableState<RosterEntry?>): RosterEntry? = skillForDelegate.value

/**
 * A non-null entry here opens the "За новый навык" dialog in CoachRegisterScreen.
 */
internal fun setSkillFor(skillForDelegate: MutableState<RosterEntry?>, entry: RosterEntry?) {
    skillForDelegate.value = entry
}

private fun announcing(announcingDelegate: MutableState<Boolean>): Boolean = announcingDelegate.value

private fun setAnnouncing(announcingDelegate: MutableState<Boolean>, value: Boolean) {
    announcingDelegate.value = value
}

private fun canceling(cancelingDelegate: MutableState<Boolean>): Boolean = cancelingDelegate.value

private fun setCanceling(cancelingDelegate: MutableState<Boolean>, value: Boolean) {
    cancelingDelegate.value = value
}

private fun handingOver(handingOverDelegate: MutableState<Boolean>): Boolean = handingOverDelegate.value

private fun setHandingOver(handingOverDelegate: MutableState<Boolean>, value: Boolean) {
    handingOverDelegate.value = value
}

private fun moving(movingDelegate: MutableState<Boolean>): Boolean = movingDelegate.value

private fun setMoving(movingDelegate: MutableState<Boolean>, value: Boolean) {
    movingDelegate.value = value
}

private fun restoring(restoringDelegate: MutableState<Boolean>): Boolean = restoringDelegate.value

private fun setRestoring(restoringDelegate: MutableState<Boolean>, value: Boolean) {
    restoringDelegate.value = value
}

private fun unmarking(unmarkingDelegate: MutableState<RosterEntry?>): RosterEntry? = unmarkingDelegate.value

/**
 * A non-null entry opens UnmarkDialog for that athlete.
 */
internal fun setUnmarking(unmarkingDelegate: MutableState<RosterEntry?>, entry: RosterEntry?) {
    unmarkingDelegate.value = entry
}

private fun cameAnyway(cameAnywayDelegate: MutableState<RosterEntry?>): RosterEntry? = cameAnywayDelegate.value

/**
 * A non-null entry opens WarnedCameDialog, the confirmation for marking present an athlete whose
 * parent warned of absence.
 */
internal fun setCameAnyway(cameAnywayDelegate: MutableState<RosterEntry?>, entry: RosterEntry?) {
    cameAnywayDelegate.value = entry
}

private fun revoking(revokingDelegate: MutableState<MediaPost?>): MediaPost? = revokingDelegate.value

/**
 * A non-null post opens MediaRevokeDialog for that post.
 */
internal fun setRevoking(revokingDelegate: MutableState<MediaPost?>, post: MediaPost?) {
    revokingDelegate.value = post
}

private fun remindOf(remindOfDelegate: MutableState<RosterEntry?>): RosterEntry? = remindOfDelegate.value

/**
 * A non-null entry opens RemindParentDialog for that athlete's parent.
 */
internal fun setRemindOf(remindOfDelegate: MutableState<RosterEntry?>, entry: RosterEntry?) {
    remindOfDelegate.value = entry
}

private fun chatWith(chatWithDelegate: MutableState<RosterEntry?>): RosterEntry? = chatWithDelegate.value

/**
 * A non-null entry makes CoachRegisterScreen replace the whole register with CoachChildChat for
 * that athlete.
 */
internal fun setChatWith(chatWithDelegate: MutableState<RosterEntry?>, entry: RosterEntry?) {
    chatWithDelegate.value = entry
}

private fun absentOf(absentOfDelegate: MutableState<RosterEntry?>): RosterEntry? = absentOfDelegate.value

/**
 * A non-null entry opens AbsenceReportDialog for that athlete.
 */
internal fun setAbsentOf(absentOfDelegate: MutableState<RosterEntry?>, entry: RosterEntry?) {
    absentOfDelegate.value = entry
}

private fun guestsOpen(guestsOpenDelegate: MutableState<Boolean>): Boolean = guestsOpenDelegate.value

private fun setGuestsOpen(guestsOpenDelegate: MutableState<Boolean>, value: Boolean) {
    guestsOpenDelegate.value = value
}

private fun goneOpen(goneOpenDelegate: MutableState<Boolean>): Boolean = goneOpenDelegate.value

private fun setGoneOpen(goneOpenDelegate: MutableState<Boolean>, value: Boolean) {
    goneOpenDelegate.value = value
}

// Dismisses the chat dialog and closes the chat in the view model.
private fun closeChatDialog(viewModel: CoachViewModel, chatWithDelegate: MutableState<RosterEntry?>) {
    // Once this holder is null, the next composition of CoachRegisterScreen skips CoachChildChat
    // and draws the register and its dialogs again.
    setChatWith(chatWithDelegate, null)
    viewModel.closeChat()
}

/**
 * Opens the same session again by id; only Session.id is taken from the argument.
 */
private fun reopenSession(viewModel: CoachViewModel, session: Session) {
    viewModel.openSession(session.id)
}

/**
 * Hosts the register in one LazyColumn driven by listState, so the scroll position lives in
 * CoachRegisterScreen and not inside the list; every value and holder is passed through unchanged.
 */
@Composable
private fun sessionDetailsList(
    listState: LazyListState,
    session: Session,
    viewModel: CoachViewModel,
    canceled: Boolean,
    ahead: Boolean,
    marked: Int,
    total: Int,
    attended: Int,
    missed: Int,
    waiting: Map<String, PendingMark>,
    stateDelegate: State<CoachState>,
    groupTarget: MediaTarget,
    feed: List<MediaPost>,
    roster: List<RosterEntry>,
    details: SessionDetails,
    here: List<RosterEntry>,
    guests: List<RosterEntry>,
    gone: List<RosterEntry>,
    restoringDelegate: MutableState<Boolean>,
    handingOverDelegate: MutableState<Boolean>,
    announcingDelegate: MutableState<Boolean>,
    movingDelegate: MutableState<Boolean>,
    cancelingDelegate: MutableState<Boolean>,
    revokingDelegate: MutableState<MediaPost?>,
    commentForDelegate: MutableState<RosterEntry?>,
    skillForDelegate: MutableState<RosterEntry?>,
    unmarkingDelegate: MutableState<RosterEntry?>,
    cameAnywayDelegate: MutableState<RosterEntry?>,
    remindOfDelegate: MutableState<RosterEntry?>,
    chatWithDelegate: MutableState<RosterEntry?>,
    absentOfDelegate: MutableState<RosterEntry?>,
    guestsOpenDelegate: MutableState<Boolean>,
    goneOpenDelegate: MutableState<Boolean>,
) {
    LazyColumn(Modifier.fillMaxWidth(), state = listState) {
        // Arguments are passed by position and in a different order from this function's
        // parameters. Many share a type (Int counts, Boolean holders, RosterEntry? holders), so
        // swapping two of them still compiles.
        sessionDetailsItems(
            waiting, roster, here, guests, gone, canceled, total, marked, groupTarget, feed, viewModel,
            session, ahead, attended, missed, restoringDelegate, handingOverDelegate, announcingDelegate,
            stateDelegate, movingDelegate, cancelingDelegate, revokingDelegate, details, commentForDelegate,
            skillForDelegate, unmarkingDelegate, cameAnywayDelegate, remindOfDelegate, chatWithDelegate,
            absentOfDelegate, guestsOpenDelegate, goneOpenDelegate,
        )
    }
}

// Содержимое списка занятия: шапка, заметки о работе без связи, строки состава
// и свёрнутые разделы гостей и ушедших.
@Suppress("LongParameterList")
private fun LazyListScope.sessionDetailsItems(
    waiting: Map<String, PendingMark>,
    roster: List<RosterEntry>,
    here: List<RosterEntry>,
    guests: List<RosterEntry>,
    gone: List<RosterEntry>,
    canceled: Boolean,
    total: Int,
    marked: Int,
    groupTarget: MediaTarget,
    feed: List<MediaPost>,
    viewModel: CoachViewModel,
    session: Session,
    ahead: Boolean,
    attended: Int,
    missed: Int,
    restoring: MutableState<Boolean>,
    handingOver: MutableState<Boolean>,
    announcing: MutableState<Boolean>,
    state: State<CoachState>,
    moving: MutableState<Boolean>,
    canceling: MutableState<Boolean>,
    revoking: MutableState<MediaPost?>,
    details: SessionDetails,
    commentFor: MutableState<RosterEntry?>,
    skillFor: MutableState<RosterEntry?>,
    unmarking: MutableState<RosterEntry?>,
    cameAnyway: MutableState<RosterEntry?>,
    remindOf: MutableState<RosterEntry?>,
    chatWith: MutableState<RosterEntry?>,
    absentOf: MutableState<RosterEntry?>,
    guestsOpen: MutableState<Boolean>,
    goneOpen: MutableState<Boolean>,
) {
    // The session card is always the first item, above any notes or rows, so the header and the
    // session actions stay at the top of the list.
    item {
        SessionCard(canceled, total, marked, groupTarget, feed, viewModel, session, ahead, attended, missed, waiting, restoring, handingOver, announcing, state, moving, canceling, revoking)
    }
    // Marks that were lost get their own item just under the card, and only while the state's
    // lostMarks list has entries.
    if (state.value.lostMarks.isNotEmpty()) item {
        lostMarksItem(viewModel, state)
    }

    // detailsSavedAt is set only when the details came from a stored copy; the note then tells the
    // coach how old the roster is and that later bookings are missing.
    state.value.detailsSavedAt?.let { savedAt ->
        item {
            // The age of the copy is worded by savedWhen(savedAt); the note adds that marking
            // works as usual and that marks are kept on the phone.
            Text(
                "Связи нет. Состав — на ${savedWhen(savedAt)}: кого записали позже, здесь нет. " +
                    "Отмечайте как обычно — отметки сохранятся на телефоне.",
                modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 8.dp),
                color = cyan700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
    }

    // One note counts the marks held on the phone for this session; plural chooses among the three
    // given wordings by waiting.size, then the text warns that awards and photos are not kept
    // while offline.
    if (waiting.isNotEmpty()) item {
        Text(
            "${plural(
                waiting.size,
                "отметка сохранена",
                "отметки сохранены",
                "отметок сохранено",
            )} на телефоне: связи нет. Уйдут сами, когда она появится. " +
                "Приложение лучше не закрывать; закрыли — откройте его там, где есть интернет. Награды и фото без связи не сохраняются.",
            modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 8.dp),
            color = cyan700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
    }

    // With an empty roster a single placeholder item, rosterPendingItem, takes the place of the
    // rows; the guest and gone sections are empty too, because they are filtered from the same
    // roster.
    if (roster.isEmpty()) item(content = ComposableSingletonsCoachRegisterScreenKt.rosterPendingItem)

    // Shared row renderer for all three sections. Each item is keyed by bookingId, and a lazy list
    // rejects duplicate keys, so bookingId must be unique across here, guests and gone together.
    val rows: (List<RosterEntry>) -> Unit = { list ->
        items(list.size, key = { list[it].bookingId }) { index ->
            rosterEntryItem(list[index], groupTarget, canceled, waiting, viewModel, feed, session, commentFor, skillFor, unmarking, cameAnyway, state, revoking, remindOf, chatWith, absentOf)
        }
    }

    // Athletes who are neither guests nor gone are always listed, with no fold.
    rows(here)

    // Гости и ушедшие свёрнуты: их строки видны, только когда раздел открыт.
    if (guests.isNotEmpty()) {
        item {
            // The toggle lambda is remembered once. It flips the remembered guestsOpen holder, so
            // every later recomposition passes FoldKicker the same callback.
            FoldKicker("Гости", guests.size, guestsOpen.value, remember { { guestsOpen.value = !guestsOpen.value } })
        }

        // Guest rows are emitted only while the fold is open; closing it removes their items from
        // the list.
        if (guestsOpen.value) rows(guests)
    }

    if (gone.isNotEmpty()) {
        item {
            // Same fold for athletes who left the group, driven by goneOpen.
            FoldKicker("Ушли из группы", gone.size, goneOpen.value, remember { { goneOpen.value = !goneOpen.value } })
        }

        if (goneOpen.value) rows(gone)
    }

    // A closing spacer item, bottomSpacerItem, is always added last, after every section.
    item(content = ComposableSingletonsCoachRegisterScreenKt.bottomSpacerItem)
}

// Session header, status lines, progress, actions and sent media in the session details list.
@Composable
private fun LazyItemScope.SessionCard(
    canceled: Boolean,
    total: Int,
    marked: Int,
    target: MediaTarget,
    feed: List<MediaPost>,
    viewModel: CoachViewModel,
    session: Session,
    ahead: Boolean,
    attended: Int,
    missed: Int,
    waiting: Map<String, PendingMark>,
    restoring: MutableState<Boolean>,
    handingOver: MutableState<Boolean>,
    announcing: MutableState<Boolean>,
    state: State<CoachState>,
    moving: MutableState<Boolean>,
    canceling: MutableState<Boolean>,
    pendingPull: MutableState<MediaPost?>,
) {
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        // The day word comes from coachDayTitle, which falls back to startsAt when the session's
        // date is blank.
        val day = coachDayTitle(session.date, session.startsAt)
        val timeFrom = "$day, ${formatTime(session.startsAt)}"
        // The subtitle is the day and the time, plus "дорожка N" only when the session has a lane;
        // the parts are joined with " · ", so without a lane no separator is left dangling.
        val threadParts = listOfNotNull(timeFrom, session.lane?.let { "дорожка $it" })
        ScreenHeader(
            title = session.groupName,
            subtitle = threadParts.joinToString(" · "),
            onBack = remember(viewModel) { CloseSessionAction(viewModel) },
        )
        // The "moved from" line appears only when movedFrom has text. The reason is trimmed and
        // added as ". Причина: …" only when something remains, so "  " adds nothing.
        if (!session.movedFrom.isNullOrBlank()) {
            val movedText = buildString {
                append("Перенесена с ${formatDayTime(session.movedFrom)}")
                session.moveReason?.trim()?.takeIf { it.isNotEmpty() }?.let { append(". Причина: $it") }
            }
            Text(
                movedText,
                color = cyan700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
                fontStyle = FontStyle.Italic,
                modifier = Modifier.padding(bottom = 6.dp),
            )
        }
        // A canceled session shows the cancellation, its reason and a note on whether it can be
        // restored, in place of the mark counts.
        if (canceled) {
            Text(
                "Тренировка отменена",
                color = magenta700,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp,
            )
            session.cancelReason?.trim()?.takeIf { it.isNotEmpty() }?.let { reason ->
                Text(
                    "Причина: $reason",
                    color = ink,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
            // ahead means the session has not started. Only then does the note promise that
            // restoring brings the bookings back; otherwise it says a past session cannot be
            // restored.
            Text(
                if (ahead) {
                    "Родителям это уже сказали. Возврат в расписание вернёт записи, и родители получат уведомление."
                } else {
                    "Тренировка уже прошла — вернуть её в расписание нельзя."
                },
                color = neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(bottom = 10.dp),
            )
        } else {
            // marked and total arrive already computed. Entries canceled by a warning are left out
            // of both, so for 8 counted entries with 7 marked this reads "Отмечено 7 из 8".
            Text(
                "Отмечено $marked из $total",
                color = ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp,
            )
            // Second line: attended and missed counts, then the number of marks waiting for a
            // connection if there are any, then the lane.
            val counts = buildString {
                append("было $attended")
                append(" · не были $missed")
                if (waiting.isNotEmpty()) append(" · ${plural(waiting.size, "ждёт связи", "ждут связи", "ждут связи")}")
                session.lane?.let { append(" · дорожка $it") }
            }
            Text(
                counts,
                color = neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(bottom = 10.dp),
            )
        }
    }
    // Guarding total == 0 keeps 0/0 from reaching the bar. For 7 of 8 the fraction is 7 / 8f =
    // 0.875. A canceled session has no bar.
    if (!canceled) ProgressBar(
        if (total == 0) 0f else marked / total.toFloat(),
        Modifier.padding(horizontal = poolScreenPadding),
    )
    FlowRow(
        modifier = Modifier
            .padding(horizontal = poolScreenPadding, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (!canceled) {
            // Disabled when nothing is counted, because with total 0 there is no one to mark; the
            // click passes the session id to markSessionAll.
            PoolYellowButton(
                text = "Отметить всех «были»",
                onClick = { viewModel.markSessionAll(session.id) },
                enabled = total > 0,
            )
            // Absentees can be notified only for a session that is no longer ahead.
            if (!ahead) {
                PoolSecondaryButton(
                    text = "Оповестить отсутствующих",
                    onClick = { viewModel.notifySessionAbsent(session.id) },
                )
            }
        }
        // Restore, hand over, announce, photos, journal, move and cancel open their dialogs.
        sessionButtons(canceled, ahead, viewModel, target, session, restoring, handingOver, announcing, state, moving, canceling)
    }
    // The group-level media job is looked up under the group target's jobKey, while each row looks
    // up its own per-athlete key, so group and personal sends are tracked apart.
    val job = state.value.mediaJobs[target.jobKey]
    // Keyed on viewModel and target, so the retry action is rebuilt when the target changes.
    val open = remember(viewModel, target) { RetryMediaAction(viewModel, target) }
    // Lists the group posts that sentFor picks from the feed for this target. The revoke callback
    // is remembered once and writes the tapped post into pendingPull, the holder that opens
    // MediaRevokeDialog.
    MediaLines(job, feed.sentFor(target), onRetry = open, onRevoke = remember { RevokingAction(pendingPull) },
        modifier = Modifier.padding(start = poolScreenPadding, end = poolScreenPadding, bottom = 8.dp))
}

@Composable
private fun sendButtonContent(viewModel: CoachViewModel, announcing: MutableState<Boolean>, text: MutableState<String>) {
    // Cancel only closes the form; the view model is not called.
    PoolButton("Отмена", { announcing.value = false }, PoolButtonVariant.Secondary)
    // Send stays disabled while the text is blank or only whitespace.
    PoolButton("Отправить", { submitAnnouncement(viewModel, text, announcing) }, enabled = text.value.isNotBlank())
}

/** Отправляет объявление тренера и закрывает форму. */
private fun submitAnnouncement(viewModel: CoachViewModel, text: MutableState<String>, announcing: MutableState<Boolean>) {
    // The trimmed text is sent, then the form closes. Its text holder is remembered inside the `if
    // (announcing)` block of CoachRegisterScreen, so closing drops the draft and the next opening
    // starts empty.
    viewModel.announce(text.value.trim())
    announcing.value = false
}

@Composable
private fun cancelButtonContent(viewModel: CoachViewModel, canceling: MutableState<Boolean>, reason: MutableState<String>) {
    PoolButton("Не отменять", { canceling.value = false }, PoolButtonVariant.Secondary)
    // A reason is required: the destructive button is disabled until the reason has non-blank
    // text.
    PoolButton("Отменить тренировку", { submitCancellation(viewModel, reason, canceling) }, destructive = true, enabled = reason.value.isNotBlank())
}

/** Отменяет тренировку с причиной и закрывает форму. */
private fun submitCancellation(viewModel: CoachViewModel, reason: MutableState<String>, canceling: MutableState<Boolean>) {
    // Only the trimmed reason is passed, with no session id; like the announcement, the reason
    // holder is remembered inside the dialog's block and is dropped on close.
    viewModel.cancelSession(reason.value.trim())
    canceling.value = false
}

@Composable
private fun restoreButtonContent(viewModel: CoachViewModel, restoring: MutableState<Boolean>) {
    PoolButton("Не возвращать", { restoring.value = false }, PoolButtonVariant.Secondary)
    // Restores through the view model and closes in the same click; there is no input to check.
    PoolButton("Вернуть", { viewModel.restoreSession(); restoring.value = false })
}

@Composable
fun UnmarkDialog(entry: RosterEntry, onConfirm: () -> Unit, onClose: () -> Unit) {
    // A booking the parent canceled with a warning has no mark to remove, so only an explanation
    // with a single "Понятно" button is shown; confirming is impossible on this path.
    if (entry.status == "canceled" && entry.warnedAt != null) {
        PoolDialog(
            title = "«Не был» — по предупреждению",
            onClose = onClose,
            buttons = { PoolButton("Понятно", onClose) },
        ) {
            Text(
                "${entry.fullName}: ${warnedAbsenceWords(entry)}. Снимать «Не был» не нужно. " +
                    "Если ребёнок всё-таки пришёл — нажмите «Был».",
                color = neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
        // Returning here keeps the removal dialog below from being drawn as well.
        return
    }
    // "late" counts as present, the same rule RosterRow uses for Mark.Was; any other status is
    // worded as «Не был».
    val status = if (entry.status == "attended" || entry.status == "late") "Был" else "Не был"
    // The note on awards is added only when the entry has awards, and it warns that awards already
    // spent on a cup are kept.
    val awardsNote = if (entry.awards.isEmpty()) "" else
        " Награды за эту тренировку снимутся вместе с отметкой — кроме тех, что уже ушли в кубок."
    PoolDialog(
        title = "Снять отметку?",
        onClose = onClose,
        buttons = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton("Снять", onConfirm, destructive = true)
        },
    ) {
        Text(
            "${entry.fullName}: отметка «$status» снимется, в ведомости ребёнок останется без отметки. " +
                "Поставить её снова можно одним нажатием.$awardsNote",
            color = neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}

/** True when the parent warned of absence and the entry is canceled, or missed without being late. */
fun warnedAbsence(entry: RosterEntry): Boolean =
    entry.warnedAt != null &&
        (entry.status == "canceled" || (entry.status == "missed" && (entry.lateMinutes ?: 0) <= 0))

/** Wording for the parent's absence warning, with the reason when one was given. */
private fun warnedAbsenceWords(entry: RosterEntry): String {
    // A blank or whitespace-only reason is dropped, so the wording ends at "не придёт" with no ":
    // «…»" tail.
    val reason = entry.warnReason?.trim()?.takeIf { it.isNotEmpty() }
    val tail = reason?.let { ": «$it»" } ?: ""
    return "родитель предупредил, что не придёт$tail"
}

/** Asks for confirmation before marking present an athlete whose parent warned of absence. */
@Composable
fun WarnedCameDialog(
    entry: RosterEntry,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
) {
    // Confirming leads to markAttendedAndClose in CoachRegisterScreen; closing leaves the mark as
    // it was.
    PoolDialog(
        title = "Всё равно отметить «был»?",
        onDismiss = onClose,
        actions = {
            PoolButton("Не отмечать", onClick = onClose, variant = PoolButtonVariant.Secondary)
            PoolButton("Был", onClick = onConfirm)
        },
    ) {
        Text(
            "${entry.fullName}: ${warnedAbsenceWords(entry)}. " +
                "Отмечайте, только если ребёнок всё-таки пришёл: тренировка спишется с абонемента.",
            color = neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}

@Composable
private fun MoveSessionDialog(
    session: Session,
    viewModel: CoachViewModel,
    onClose: () -> Unit,
) {
    // The day field starts from the first ten characters of session.date and is kept in a
    // remembered holder that DateField edits.
    val dayState = remember { mutableStateOf(session.date.take(10)) }
    val day by dayState
    val time = rememberTimeChoice(formatTime(session.startsAt), "16:15")
    val reasonState = remember { mutableStateOf("") }
    val reason by reasonState

    // The move is only allowed to a moment that is still ahead.
    val moment = poolInstant(day, time.asText())
    val ahead = isAhead(moment)

    PoolDialog(
        title = "Перенести тренировку",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                label = "Перенести",
                onClick = remember(moment, viewModel, onClose) {
                    {
                        // Without a readable moment nothing is moved; the dialog closes either way.
                        if (moment != null) {
                            // The reason is sent trimmed and may be empty: unlike cancellation, a
                            // move does not require one.
                            viewModel.moveSession(moment, reason.trim())
                        }
                        onClose()
                    }
                },
                enabled = ahead,
            )
        },
    ) {
        MoveSessionDialogContent(session, time, ahead, dayState, reasonState)
    }
}

// Содержимое диалога переноса: текущее время занятия, новый день и время,
// причина; если занятие уже не впереди — предупреждение.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.MoveSessionDialogContent(
    session: Session,
    time: TimePickerState,
    ahead: Boolean,
    dayState: MutableState<String>,
    reasonState: MutableState<String>,
) {
    // The height cap of 420.dp plus vertical scrolling keep the dialog, TimePicker included,
    // inside the screen; the content scrolls past that height.
    Column(
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            text = "Сейчас: ${formatDayTime(session.startsAt)}. " +
                "Переедет только эта тренировка: записи сохранятся, " +
                "родителям уйдёт уведомление.",
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(12.dp))
        DateField(
            value = dayState.value,
            onChange = { dayState.value = it },
            label = "Новый день",
        )
        Spacer(Modifier.height(12.dp))
        FieldLabel("Новое время")
        TimePicker(state = time)
        Spacer(Modifier.height(10.dp))
        PoolField(
            value = reasonState.value,
            onValueChange = { reasonState.value = it },
            label = "Причина — увидят записанные",
            placeholder = "чашу заняли соревнования",
        )
        // The same isAhead result that disables "Перенести" shows this hint, so the disabled
        // button always comes with its reason.
        if (!ahead) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Перенести можно только на будущее время.",
                color = Magenta700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Booking kinds treated as guests: these entries go to the "Гости" fold, are offered no photo
 * button, and get no "left the group" note.
 */
internal val GUEST_KINDS = setOf("makeup", "single", "trial")

@Composable
internal fun RosterRow(
    entry: RosterEntry,
    marking: Boolean,
    waiting: PendingMark? = null,
    viewModel: CoachViewModel,
    onComment: () -> Unit,
    onSkill: () -> Unit,
    onUnmark: () -> Unit,
    onCameAnyway: () -> Unit,
    mediaJob: MediaJob? = null,
    mediaSent: List<MediaPost> = emptyList(),
    onMedia: () -> Unit = {},
    onMediaRetry: () -> Unit = {},
    onMediaRevoke: (MediaPost) -> Unit = {},
    /** Своя группа: только для неё показывается тег оплаты. */
    own: Boolean = true,
    /** Месяц оплаты; null — без тега оплаты и без напоминания. */
    payMonth: String? = null,
    /** Напоминание родителю; null — кнопки нет. */
    onRemind: (() -> Unit)? = null,
    reminding: Boolean = false,
    /** Написать ученику; null — кнопки нет. */
    onWrite: (() -> Unit)? = null,
    /** Отсутствие ученика в эту дату — метка в строке, по тапу — onAbsence. */
    absence: AbsenceFlag? = null,
    onAbsence: (() -> Unit)? = null,
) {
    // Maps the server status to the segment selection. An unwarned "canceled", and any status not
    // listed, select nothing, so neither segment is highlighted.
    val mark = when (entry.status) {
        "attended", "late" -> Mark.Was
        "missed" -> Mark.Not
        // Отмена с предупреждением показывается как «Не был».
        "canceled" -> if (entry.warnedAt != null) Mark.Not else null
        else -> null
    }
    // attended gates the award and photo buttons and the remark note; "late" counts as attended.
    val attended = entry.status == "attended" || entry.status == "late"

    Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Имя + именинный тег в одной строке.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(entry.fullName, modifier = Modifier.weight(1f), color = ink,
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
                    if (entry.birthday) BirthdayMark()
                }
                // Полоска статуса — под именем.
                val meta = rosterMeta(entry, waiting)
                // Notes are joined into one italic line: each note keeps its own colour, and a
                // neutral " · " is placed before every note except the first.
                if (meta.isNotEmpty()) Text(
                    buildAnnotatedString {
                        meta.forEachIndexed { i, (text, color) ->
                            if (i > 0) withStyle(SpanStyle(color = neutral700)) { append(" · ") }
                            withStyle(SpanStyle(color = color)) { append(text) }
                        }
                    },
                    fontSize = 13.sp,
                    fontStyle = FontStyle.Italic,
                    lineHeight = 17.sp,
                )
                // Справка и оплата — теги под именем; оплата только для своей группы.
                val cert = admissionIssue(entry.certValidTo, today(),
                    certRequired = entry.certRequired, cleared = entry.cleared,
                    healthStatus = entry.healthStatus)
                // The payment tag needs both own (not a substitute session) and a payMonth;
                // payWords decides from payStatus whether there is anything to show.
                val paid = if (own && payMonth != null) payWords(entry.payStatus) else null
                if (cert != null || paid != null) FlowRow(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (cert != null) Tag(cert, RowStatus.Crit)
                    if (paid != null) PayTag(entry.payStatus, payMonth!!)
                }
                // Метка отсутствия в эту дату.
                if (absence != null) AbsenceMark(
                    absence, onAbsence,
                    modifier = Modifier.padding(top = 4.dp),
                )
                // Состояние отправки фото.
                MediaLines(
                    mediaJob, mediaSent,
                    onRetry = onMediaRetry, onRevoke = onMediaRevoke,
                )
            }
            // Marking controls exist only when marking is true; rosterEntryItem passes !canceled,
            // so a canceled session's rows are read-only.
            if (marking) {
                Spacer(Modifier.width(10.dp))
                // Без брони можно отметить только «Был».
                val options = if (entry.notBooked) listOf(Mark.Was) else Mark.entries.toList()
                // Тап по выбранной отметке снимает её.
                PoolSegment(options, mark, { it.title }, { picked ->
                    // «Был» при предупреждённом отсутствии уходит в отдельный сценарий.
                    when {
                        // Tapping the selected option removes the mark through onUnmark, which
                        // opens UnmarkDialog instead of changing the mark at once.
                        picked == mark -> onUnmark()
                        // Example: status "missed", warnedAt set, lateMinutes null. warnedAbsence
                        // is true, so tapping «Был» opens WarnedCameDialog; with lateMinutes 5 it
                        // is false and the mark is sent directly.
                        picked == Mark.Was && warnedAbsence(entry) -> onCameAnyway()
                        else -> viewModel.mark(entry.athleteId, if (picked == Mark.Was) "attended" else "missed")
                    }
                })
            }
        }
        // The call button appears only for an athlete marked missed whose contact phone is not
        // blank.
        if (marking && entry.status == "missed") {
            entry.contactPhone?.takeIf { it.isNotBlank() }?.let { phone ->
                PoolButton(
                    "Позвонить · ${formatPhone(phone)}",
                    onClick = { openUrl("tel:+${phone.filter(Char::isDigit)}") },
                    variant = PoolButtonVariant.Ghost,
                    compact = true,
                    leftIcon = Res.drawable.ic_phone,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        if (marking) {
            FlowRow(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Award and photo buttons need an attended mark that is not waiting for a
                // connection; awards are not kept while offline.
                if (attended && waiting == null) {
                    // Выданные награды по виду; замечание — под ключом "cloud".
                    val earned = entry.awards.associateBy {
                        if (it.kind == "cloud") "cloud" else it.reason ?: it.tier ?: it.kind
                    }
                    // All award buttons share one removal path; removeAward receives the given
                    // award itself.
                    val remove: (AwardGiven) -> Unit = { viewModel.removeAward(it) }
                    AwardButton("Медаль", earned["attendance"], remove, { rosterRowAttendanceAward(viewModel, entry) })
                    AwardButton("За дисциплину", earned["discipline"], remove, { rosterRowDisciplineAward(viewModel, entry) })
                    AwardButton("За старание", earned["effort"], remove, { rosterRowEffortAward(viewModel, entry) })
                    // The skill award needs a text, so this button only calls onSkill to open the
                    // skill dialog and does not give the award at once.
                    AwardButton("За новый навык", earned["progress"], remove, onSkill)
                    AwardButton("Замечание", earned["cloud"], remove, { rosterRowCloudAward(viewModel, entry) })
                    // Гостевым видам записи фото не предлагается.
                    if (entry.kind !in GUEST_KINDS) {
                        // Запрет только при явном false; null не блокирует.
                        val photos = entry.photoConsent
                        // The button stays enabled when photoConsent is null or true and is
                        // disabled only for an explicit false, which also shows "съёмку запретили"
                        // beside it.
                        PoolButton(
                            "Фото",
                            onClick = onMedia,
                            variant = PoolButtonVariant.Ghost,
                            compact = true,
                            enabled = photos != false,
                            leftIcon = Res.drawable.ic_camera,
                        )
                        if (photos == false) Text("съёмку запретили", modifier = Modifier.align(Alignment.CenterVertically),
                            color = neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
                    }
                }
                // Not offered to athletes booked later than the roster; the label switches to
                // "Комментарий" once a non-blank comment exists.
                if (!entry.notBooked) PoolButton(
                    if (entry.coachComment.isNullOrBlank()) "+ комментарий" else "Комментарий",
                    onClick = onComment, variant = PoolButtonVariant.Ghost, compact = true,
                )
                // Напоминание — при неоплате или проблеме со справкой.
                val toRemind = entry.payStatus == "unpaid" || certToRemind(entry.certValidTo, entry.certRequired,
                    entry.cleared, entry.healthStatus)
                // The button also needs an onRemind callback and a payMonth, and it is disabled
                // while a reminder is in progress (reminding).
                if (onRemind != null && payMonth != null && toRemind) PoolButton(
                    "Напомнить родителю", onClick = onRemind, variant = PoolButtonVariant.Ghost,
                    compact = true, enabled = !reminding,
                    leftIcon = Res.drawable.ic_megaphone,
                )
                onWrite?.let { PoolButton(
                    "Написать", onClick = it, variant = PoolButtonVariant.Ghost, compact = true,
                    leftIcon = Res.drawable.ic_chat_circle,
                ) }
            }
            // Пояснение, если ученику выдано замечание.
            if (attended && entry.awards.any { it.kind == "cloud" }) Text(
                "Замечание — не награда: родителю ушло уведомление. Нажмите ещё раз, чтобы снять.",
                modifier = Modifier.padding(top = 4.dp),
                color = neutral700, fontSize = 12.5.sp, lineHeight = 17.sp)
        }
        // When marking is off, the marking row with its own "Написать" is not drawn, so this
        // second button keeps writing possible, for example on a canceled session.
        if (!marking && onWrite != null) PoolButton(
            "Написать", onClick = onWrite, variant = PoolButtonVariant.Ghost, compact = true,
            leftIcon = Res.drawable.ic_chat_circle,
            modifier = Modifier.padding(top = 4.dp),
        )
        // The saved comment is shown under the row whenever it has non-blank text, in both modes.
        entry.coachComment?.takeIf { it.isNotBlank() }?.let {
            Text("Ваш комментарий: $it", modifier = Modifier.padding(top = 6.dp),
                color = neutral700, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

/**
 * Medals are given with kind "medal" and a reason; the reason is the key the row's associateBy
 * uses to show the button as given.
 */
private fun rosterRowAttendanceAward(viewModel: CoachViewModel, entry: RosterEntry) { viewModel.giveAward(entry.athleteId, "medal", "attendance") }

private fun rosterRowDisciplineAward(viewModel: CoachViewModel, entry: RosterEntry) { viewModel.giveAward(entry.athleteId, "medal", "discipline") }

private fun rosterRowEffortAward(viewModel: CoachViewModel, entry: RosterEntry) { viewModel.giveAward(entry.athleteId, "medal", "effort") }

/**
 * A cloud has no reason, which is why the row keys clouds by kind ("cloud") and not by reason.
 */
private fun rosterRowCloudAward(viewModel: CoachViewModel, entry: RosterEntry) { viewModel.giveAward(entry.athleteId, "cloud") }

@Composable
private fun AwardButton(title: String, award: AwardGiven?, onRemove: (AwardGiven) -> Unit, onGive: () -> Unit) {
    // A given award shows "✓ " before its title and the Primary variant; tapping it then removes
    // the award instead of giving a second one.
    val text = if (award != null) "✓ $title" else title
    PoolButton(text, {
            val a = award
            if (a != null) onRemove(a) else onGive()
        }, if (award != null) PoolButtonVariant.Primary else PoolButtonVariant.Secondary, compact = true)
}

/**
 * Why this award can't be taken back, or null if it can.
 */
fun awardRemovalRefusal(award: AwardGiven): String? = when {
    // spent is checked first, so a spent attendance medal gets the cup message, not the attendance
    // one.
    award.spent -> "Эта награда уже ушла в кубок — снять её нельзя: кубок ребёнок получил, и родителю о нём сказали"
    // An attendance medal is tied to the mark: it is taken back through «не был», so the button
    // refuses it.
    award.reason == "attendance" -> "Медаль за тренировку снимается отметкой «не был», а не кнопкой"
    else -> null
}

/**
 * Message for a failed award removal; a not-found answer from the server is
 * replaced by a fixed line saying the award stayed.
 */
internal suspend fun awardRemovalError(e: Throwable): String {
    // userMessage is a suspend call, which is why this function is suspend too.
    val why = e.userMessage()
    // "Не найдено" or a text starting with "Cannot " is read as the server lacking the removal
    // route and gets the fixed line; any other message is returned as is.
    return if (why == "Не найдено" || why.startsWith("Cannot ")) {
        "Этот сервер ещё не умеет снимать награды — награда осталась."
    } else why
}

/**
 * Message for a comment that failed to save; a not-found answer from the server is
 * replaced by a fixed line saying the comment was not saved.
 */
internal suspend fun commentError(e: Throwable): String {
    val why = e.userMessage()
    // Same test as awardRemovalError, with a line saying the comment was not saved.
    return if (why == "Не найдено" || why.startsWith("Cannot ")) {
        "Этот сервер ещё не принимает комментарий отдельно от отметки — комментарий не сохранён."
    } else why
}

/**
 * Summary of the awards removed and kept when marks were taken back, or null when
 * there is nothing to report.
 */
internal fun awardsNote(r: MarkResponse): String? = listOfNotNull(
    "Снято наград за эту тренировку: ${r.awardsRemoved}.".takeIf { r.awardsRemoved > 0 },
    "Ушедшие в кубок остались: ${r.awardsKept} — их уже не снять.".takeIf { r.awardsKept > 0 },
).joinToString(" ").takeIf { it.isNotBlank() }

/**
 * The row's metadata: coloured notes shown for a roster entry.
 */
private fun rosterMeta(entry: RosterEntry, waiting: PendingMark? = null): List<Pair<String, Color>> = buildList {
    // A pending mark with status "booked" is a mark removal waiting to be sent; any other status
    // is a new mark waiting.
    waiting?.let {
        val verb = if (it.status == "booked") "снятие отметки ждёт связи" else "отметка ждёт связи"
        add(verb to cyan700)
    }
    // The "left the group" note is skipped for guest kinds, matching the split in
    // CoachRegisterScreen where guests never go to gone.
    if (entry.leftGroup && entry.kind !in GUEST_KINDS) {
        // A blank leftOn counts as absent, giving "ушёл из группы" with no date.
        val since = entry.leftOn?.takeIf { s -> s.isNotBlank() }
        add((since?.let { "ушёл из группы ${formatDate(it)}" } ?: "ушёл из группы") to neutral700)
    }
    if (entry.notBooked) {
        add("записан в группу позже — отметьте «был», если приходил" to cyan700)
    }
    if (entry.kind == "makeup") {
        // A missing homeGroup is dropped by listOfNotNull, leaving only "восстанавливает
        // тренировку".
        add(listOfNotNull("восстанавливает тренировку", entry.homeGroup).joinToString(" · ") to cyan700)
    }
    when (entry.kind) {
        "trial" -> add("пробная" to cyan700)
        "single" -> add("разовая" to cyan700)
        else -> Unit
    }
    // The warning note goes last, after every kind note.
    warnNote(entry)?.let { add(it) }
}

/**
 * The family's warning as a coloured note, or null when none was sent.
 */
private fun warnNote(entry: RosterEntry): Pair<String, Color>? {
    // No warning time means no note, whatever the lateness or reason fields hold.
    entry.warnedAt ?: return null
    val late = entry.lateMinutes?.takeIf { it > 0 }
    val cancelled = entry.status == "canceled"
    // Cases in order: canceled gives "не придёт"; a positive lateMinutes, say 15, gives "опоздает
    // на 15 мин"; booked with no minutes gives "опоздает"; anything else gives "не придёт".
    val what = when {
        cancelled -> "не придёт"
        late != null -> "опоздает на $late мин"
        entry.status == "booked" -> "опоздает"
        else -> "не придёт"
    }
    // A non-blank trimmed reason is joined with " — ", as in "опоздает на 15 мин — пробки".
    val noted = listOfNotNull(what, entry.warnReason?.trim()?.takeIf { it.isNotEmpty() }).joinToString(" — ")
    // The colour follows status, not the text: magenta for canceled, cyan for still booked,
    // neutral for everything else, marked ones included.
    val color = when (entry.status) { "canceled" -> magenta700; "booked" -> cyan700; else -> neutral700 }
    return noted to color
}

private fun setSkillText(textState: MutableState<String>, s: String) {
    textState.value = s
}

private fun giveSkillAward(
    viewModel: CoachViewModel,
    entry: RosterEntry,
    onClose: () -> Unit,
    textState: MutableState<String>
) {
    // The skill text goes in trimmed as the last argument, with null before it; the dialog's
    // button is enabled only for non-blank text, so the trimmed text is never empty here.
    viewModel.giveAward(entry.athleteId, "medal", "progress", null, textState.value.trim())
    onClose()
}

// Rethrows any throwable without the caller having to declare it.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    throw thrown as T
}

/** Отметка в ведомости: «Был» или «Не был». */
enum class Mark(val title: String) { Was("Был"), Not("Не был") }

/** «Сегодня», «Завтра», «Вчера» или дата тренировки. */
internal fun coachDayTitle(date: String, startsAt: String): String {
    // A blank date falls back to startsAt; the first ten characters are compared with today() and
    // its shifts of plus and minus one day.
    val day = date.ifBlank { startsAt }.take(10)
    return when (day) {
        today() -> "Сегодня"
        shiftDays(today(), 1) -> "Завтра"
        shiftDays(today(), -1) -> "Вчера"
        else -> formatDate(day)
    }
}

/** Момент ещё впереди; нечитаемый или null — нет. */
internal fun isAhead(moment: String?): Boolean =
    moment != null && runCatching { Instant.parse(moment) > Clock.System.now() }.getOrDefault(false)

@Composable
private fun rosterEntryItem(
    entry: RosterEntry,
    groupTarget: MediaTarget,
    canceled: Boolean,
    waiting: Map<String, PendingMark>,
    viewModel: CoachViewModel,
    feed: List<MediaPost>,
    session: Session,
    commentFor: MutableState<RosterEntry?>,
    skillFor: MutableState<RosterEntry?>,
    unmarking: MutableState<RosterEntry?>,
    cameAnyway: MutableState<RosterEntry?>,
    state: State<CoachState>,
    revoking: MutableState<MediaPost?>,
    remindOf: MutableState<RosterEntry?>,
    chatWith: MutableState<RosterEntry?>,
    absentOf: MutableState<RosterEntry?>,
) {
    // Личная отправка фото — родителю этого ребёнка.
    val target = groupTarget.copy(athleteId = entry.athleteId, athleteName = entry.fullName)
    // The state is read once per row composition and used for media jobs, payMonth, reminding and
    // absence.
    val s = sessionState(state)
    RosterRow(
        entry = entry,
        marking = !canceled,
        waiting = waiting[entry.athleteId],
        viewModel = viewModel,
        onComment = { setCommentFor(commentFor, entry) },
        onSkill = { setSkillFor(skillFor, entry) },
        onUnmark = { setUnmarking(unmarking, entry) },
        onCameAnyway = { setCameAnyway(cameAnyway, entry) },
        mediaJob = s.mediaJobs[target.jobKey],
        mediaSent = feed.sentFor(target),
        onMedia = remember(viewModel, target) { OpenMediaSendAction(viewModel, target) },
        onMediaRetry = remember(viewModel, target) { RetryMediaAction(viewModel, target) },
        onMediaRevoke = remember(revoking) { RevokingAction(revoking) },
        // Замена ведёт чужую группу: оплату её детей не показываем.
        own = session.substitutedFrom == null,
        payMonth = s.payMonth,
        onRemind = RemindOfAction(entry, remindOf),
        reminding = s.reminding,
        onWrite = ChatWithAction(entry, viewModel, session, chatWith),
        absence = s.absence[entry.athleteId],
        onAbsence = AbsentOfAction(entry, absentOf),
    )
}

/** Ведомость открытой тренировки: шапка с действиями, состав с отметками и диалоги. */
@Composable
fun CoachRegisterScreen(viewModel: CoachViewModel) {
    // Collecting the view model's state here makes the whole screen recompose on every new
    // CoachState.
    val stateDelegate = viewModel.state.collectAsState()
    // Without loaded details nothing is drawn: no list and no dialogs.
    val details = sessionState(stateDelegate).details ?: return
    val session = details.session
    // Each holder is remembered before the chat check below, so a dialog's holder keeps its value
    // while the chat covers the screen.
    val restoring = remember { mutableStateOf(false) }
    val handingOver = remember { mutableStateOf(false) }
    val announcing = remember { mutableStateOf(false) }
    val moving = remember { mutableStateOf(false) }
    val canceling = remember { mutableStateOf(false) }
    val revoking = remember { mutableStateOf<MediaPost?>(null) }
    val commentFor = remember { mutableStateOf<RosterEntry?>(null) }
    val skillFor = remember { mutableStateOf<RosterEntry?>(null) }
    val unmarking = remember { mutableStateOf<RosterEntry?>(null) }
    val cameAnyway = remember { mutableStateOf<RosterEntry?>(null) }
    val remindOf = remember { mutableStateOf<RosterEntry?>(null) }
    val chatWith = remember { mutableStateOf<RosterEntry?>(null) }
    val absentOf = remember { mutableStateOf<RosterEntry?>(null) }
    val guestsOpen = remember { mutableStateOf(false) }
    val goneOpen = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Keyed on groupId, so absence and the member list load when the screen opens and again
    // whenever the opened group changes.
    LaunchedEffect(session.groupId) { viewModel.loadAbsence(); viewModel.loadMembers(session.groupId) }

    // An open chat takes the whole screen; returning skips the list and every dialog until the
    // chat is closed.
    chatWith(chatWith)?.let {
        CoachChildChat(viewModel, onBack = { closeChatDialog(viewModel, chatWith) })
        return
    }
    val canceled = session.status == "canceled"
    val ahead = !session.hasStarted()
    val roster = details.roster
    // Each entry goes to exactly one section: guest kinds first, then non-guests who left, and the
    // rest are here. With 12 entries, 2 trials and 1 left, here holds 9.
    val guests = roster.filter { it.kind in GUEST_KINDS }
    val gone = roster.filter { it.leftGroup && it.kind !in GUEST_KINDS }
    val here = roster - guests.toSet() - gone.toSet()
    // Отменённые по предупреждению в счёт не идут: их отмечать не нужно.
    val counted = roster.filter { it.status != "canceled" }
    val attended = counted.count { it.status == "attended" || it.status == "late" }
    val missed = counted.count { it.status == "missed" }
    // Only this session's pending marks are kept, keyed by athlete; if one athlete has two,
    // associateBy keeps the later one.
    val waiting = sessionState(stateDelegate).pendingMarks.filter { it.sessionId == session.id }.associateBy { it.athleteId }
    // whenText repeats the header's day and time, built with the same coachDayTitle and formatTime
    // calls.
    val groupTarget = MediaTarget(session.groupId, session.groupName, session.id,
        whenText = "${coachDayTitle(session.date, session.startsAt)}, ${formatTime(session.startsAt)}")
    // A group with no feed entry gets an empty list, so sentFor always has a list to filter.
    val feed = sessionState(stateDelegate).mediaFeed[groupTarget.feedKey].orEmpty()

    sessionDetailsList(
        listState, session, viewModel, canceled, ahead, attended + missed, counted.size, attended, missed, waiting,
        stateDelegate, groupTarget, feed, roster, details, here, guests, gone, restoring, handingOver, announcing,
        moving, canceling, revoking, commentFor, skillFor, unmarking, cameAnyway, remindOf, chatWith, absentOf,
        guestsOpen, goneOpen,
    )

    // The media-send dialog is driven by the view model's mediaSend, not by a local holder.
    sessionState(stateDelegate).mediaSend?.let { MediaSendDialog(it, viewModel) }
    if (restoring(restoring)) PoolDialog(
        title = "Вернуть тренировку?",
        onDismiss = { setRestoring(restoring, false) },
        buttons = { restoreButtonContent(viewModel, restoring) },
        content = ComposableSingletonsCoachRegisterScreenKt.restoreDialogBody,
    )
    if (announcing(announcing)) {
        // Remembered inside the if, so the draft is dropped when the dialog leaves composition.
        val text = remember { mutableStateOf("") }
        PoolDialog(title = "Сообщение группе", onDismiss = { setAnnouncing(announcing, false) },
            buttons = { sendButtonContent(viewModel, announcing, text) }) {
            PoolField(value = textValue(text), onValueChange = { text.setTextValue(it) }, label = "Получат родители всех записанных", singleLine = false)
        }
    }
    if (canceling(canceling)) {
        val reason = remember { mutableStateOf("") }
        PoolDialog(title = "Отменить тренировку?", onDismiss = { setCanceling(canceling, false) },
            buttons = { cancelButtonContent(viewModel, canceling, reason) }) {
            PoolField(value = textValue(reason), onValueChange = { reason.setTextValue(it) }, label = "Причина — увидят родители")
        }
    }
    if (moving(moving)) MoveSessionDialog(session, viewModel) { setMoving(moving, false) }
    // HandOverDialog gets the current CoachState value, not the State holder; it is redrawn with
    // new values because this screen recomposes on each emission.
    if (handingOver(handingOver)) HandOverDialog(session, viewModel, sessionState(stateDelegate)) { setHandingOver(handingOver, false) }
    commentFor(commentFor)?.let { entry ->
        val text = remember(entry) { mutableStateOf(entry.coachComment.orEmpty()) }
        PoolDialog(title = "Комментарий: ${entry.fullName}", onDismiss = { setCommentFor(commentFor, null) }, buttons = {
            PoolButton("Отмена", { setCommentFor(commentFor, null) }, PoolButtonVariant.Secondary)
            PoolButton("Сохранить", { viewModel.comment(entry.athleteId, textValue(text)); setCommentFor(commentFor, null) })
        }) {
            PoolField(value = textValue(text), onValueChange = { text.setTextValue(it) }, label = "Увидит родитель", singleLine = false)
        }
    }
    skillFor(skillFor)?.let { entry ->
        val text = remember(entry) { mutableStateOf("") }
        val close = { setSkillFor(skillFor, null) }
        PoolDialog(title = "За новый навык: ${entry.fullName}", onDismiss = close, buttons = {
            PoolButton("Отмена", close, PoolButtonVariant.Secondary)
            PoolButton("Наградить", { giveSkillAward(viewModel, entry, close, text) }, enabled = textValue(text).isNotBlank())
        }) {
            PoolField(value = textValue(text), onValueChange = { setSkillText(text, it) }, label = "Какой навык освоен")
        }
    }
    // Confirming goes to markBookedAndClose and closing only clears the holder; UnmarkDialog
    // decides itself whether a confirm button exists.
    unmarking(unmarking)?.let { entry ->
        UnmarkDialog(entry, { markBookedAndClose(viewModel, entry, unmarking) }, { setUnmarking(unmarking, null) })
    }
    cameAnyway(cameAnyway)?.let { entry ->
        WarnedCameDialog(entry, { markAttendedAndClose(viewModel, entry, cameAnyway) }, { setCameAnyway(cameAnyway, null) })
    }
    revoking(revoking)?.let { post ->
        MediaRevokeDialog(post, { viewModel.revokeMedia(post); setRevoking(revoking, null) }, { setRevoking(revoking, null) })
    }
    remindOf(remindOf)?.let { entry ->
        val s = sessionState(stateDelegate)
        // The certificate message is passed only when certToRemind also agrees, so admissionIssue
        // alone does not start a certificate reminder; the two remindedToday flags report whether
        // payment or certificate was already reminded today.
        RemindParentDialog(
            entry.fullName,
            entry.payStatus == "unpaid",
            admissionIssue(entry.certValidTo, today(), entry.certRequired, entry.cleared, entry.healthStatus)
                ?.takeIf { certToRemind(entry.certValidTo, entry.certRequired, entry.cleared, entry.healthStatus) },
            s.payMonth,
            s.remindedToday(REMIND_PAYMENT, entry.athleteId),
            s.remindedToday(REMIND_CERT, entry.athleteId),
            { kinds -> remindParentsAndClose(viewModel, entry, remindOf, kinds) },
            { setRemindOf(remindOf, null) },
        )
    }
    // The dialog gets the athlete's current absence entry, which may be null.
    absentOf(absentOf)?.let { entry ->
        AbsenceReportDialog(entry.athleteId, entry.fullName, sessionState(stateDelegate).absence[entry.athleteId], viewModel) {
            setAbsentOf(absentOf, null)
        }
    }
}

/** Передать тренировку: свободные в это время тренеры, тап — предложить. */
@Composable
private fun HandOverDialog(session: Session, viewModel: CoachViewModel, state: CoachState, onClose: () -> Unit) {
    // Opening the dialog calls handOverSession with only the session id, once per session; the
    // free coaches are then read from state.
    LaunchedEffect(session.id) { viewModel.handOverSession(session.id) }
    PoolDialog(title = "Передать тренировку", onDismiss = onClose, buttons = {
        PoolButton("Закрыть", onClose, PoolButtonVariant.Secondary)
    }) {
        // Loading is checked first, so an empty list still being fetched reads "Ищем…", not "нет".
        when {
            state.freeCoachesLoading -> Text("Ищем свободных тренеров…", color = neutral700, fontSize = 14.sp)
            state.freeCoaches.isEmpty() -> Text("Свободных в это время тренеров нет.", color = neutral700, fontSize = 14.sp)
            else -> state.freeCoaches.forEach { coach ->
                PoolButton(coach.name, { viewModel.handOverSession(session.id, coach.id); onClose() }, PoolButtonVariant.Secondary)
            }
        }
    }
}
