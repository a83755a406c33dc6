package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.SessionDetails

/**
 * Reading value during composition subscribes the calling scope, which then recomposes when the
 * state changes.
 */
private fun sessionState(stateDelegate: State<CoachState>): CoachState = stateDelegate.value

private fun commentFor(commentForDelegate: MutableState<RosterEntry?>): RosterEntry? = commentForDelegate.value

/**
 * Any composition that has read this holder recomposes after the write.
 */
private fun setCommentFor(commentForDelegate: MutableState<RosterEntry?>, entry: RosterEntry?) {
    commentForDelegate.value = entry
}

private fun skillFor(skillForDelegate: MutableState<RosterEntry?>): RosterEntry? = skillForDelegate.value

private fun setSkillFor(skillForDelegate: MutableState<RosterEntry?>, entry: RosterEntry?) {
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

private fun setUnmarking(unmarkingDelegate: MutableState<RosterEntry?>, entry: RosterEntry?) {
    unmarkingDelegate.value = entry
}

private fun cameAnyway(cameAnywayDelegate: MutableState<RosterEntry?>): RosterEntry? = cameAnywayDelegate.value

private fun setCameAnyway(cameAnywayDelegate: MutableState<RosterEntry?>, entry: RosterEntry?) {
    cameAnywayDelegate.value = entry
}

private fun revoking(revokingDelegate: MutableState<MediaPost?>): MediaPost? = revokingDelegate.value

private fun setRevoking(revokingDelegate: MutableState<MediaPost?>, post: MediaPost?) {
    revokingDelegate.value = post
}

private fun remindOf(remindOfDelegate: MutableState<RosterEntry?>): RosterEntry? = remindOfDelegate.value

private fun setRemindOf(remindOfDelegate: MutableState<RosterEntry?>, entry: RosterEntry?) {
    remindOfDelegate.value = entry
}

/**
 * A non-null entry names the participant whose chat dialog is shown. closeChatDialog sets it to
 * null to dismiss that dialog.
 */
private fun chatWith(chatWithDelegate: MutableState<RosterEntry?>): RosterEntry? = chatWithDelegate.value

private fun setChatWith(chatWithDelegate: MutableState<RosterEntry?>, entry: RosterEntry?) {
    chatWithDelegate.value = entry
}

private fun absentOf(absentOfDelegate: MutableState<RosterEntry?>): RosterEntry? = absentOfDelegate.value

private fun setAbsentOf(absentOfDelegate: MutableState<RosterEntry?>, entry: RosterEntry?) {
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
    // The local dialog state is cleared first, so the dialog is dismissed even if closeChat
    // throws.
    setChatWith(chatWithDelegate, null)
    viewModel.closeChat()
}

/**
 * Only the id is used, so the view model reloads the session rather than reusing the fields of
 * this Session object.
 */
private fun reopenSession(viewModel: CoachViewModel, session: Session) {
    viewModel.openSession(session.id)
}

/**
 * Dialog and section flags arrive as state holders, not values. Their reads and writes then happen
 * inside the list content, and this function never reads them itself.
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
    waiting: Map<*, *>,
    stateDelegate: State<CoachState>,
    groupTarget: MediaTarget,
    feed: List<*>,
    roster: List<*>,
    details: SessionDetails,
    here: List<*>,
    guests: List<*>,
    gone: List<*>,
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
    // The caller owns listState, so the scroll position lasts only as long as the caller keeps
    // that object.
    LazyColumn(Modifier.fillMaxWidth(), state = listState) {
        // Arguments are passed by position and in a different order from this function's
        // parameters. Many share a type (Int counts, Boolean holders, RosterEntry? holders), so
        // swapping two of them still compiles. The LazyListScope receiver goes last.
        sessionDetailsListContent(
            waiting, roster, here, guests, gone, canceled, total, marked, groupTarget, feed, viewModel,
            session, ahead, attended, missed, restoringDelegate, handingOverDelegate, announcingDelegate,
            stateDelegate, movingDelegate, cancelingDelegate, revokingDelegate, details, commentForDelegate,
            skillForDelegate, unmarkingDelegate, cameAnywayDelegate, remindOfDelegate, chatWithDelegate,
            absentOfDelegate, guestsOpenDelegate, goneOpenDelegate, this,
        )
    }
}
