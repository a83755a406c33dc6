/*
 * Builds parts of the coach's session screen: a set of session action buttons, a notice listing
 * lost marks, and small callbacks that send a request to CoachViewModel and then reset the
 * MutableState that caller code passed in. Most buttons in sessionButtons only set a Boolean
 * MutableState to true and leave it to the caller to react. The reset helpers always call the view
 * model first and clear the state afterwards.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_arrows_left_right
import ru.pelvovan.app.resources.ic_camera
import ru.pelvovan.app.resources.ic_megaphone
import ru.pelvovan.app.resources.ic_notebook
import kotlin.collections.listOf
import kotlin.text.take

/**
 * Sends a parent reminder for the given kinds about this one athlete, then sets remindOf to null
 * so the chosen entry is dropped.
 */
internal fun remindParentsAndClose(
  viewModel: CoachViewModel,
  entry: RosterEntry,
  remindOf: MutableState<RosterEntry?>,
  kinds: List<String>,
) {
  viewModel.remindParents(kinds = kinds, athleteIds = listOf(entry.athleteId))
  remindOf.value = null
}

/**
 * Which buttons appear depends on canceled and ahead: canceled and ahead shows only restore and
 * journal; canceled and not ahead shows only journal; not canceled shows hand over, group, photo
 * and journal, plus move and cancel when ahead.
 */
@Composable
internal fun FlowRowScope.sessionButtons(
  canceled: Boolean,
  ahead: Boolean,
  viewModel: CoachViewModel,
  groupTarget: MediaTarget,
  session: Session,
  restoring: MutableState<Boolean>,
  handingOver: MutableState<Boolean>,
  announcing: MutableState<Boolean>,
  state: State<CoachState>,
  moving: MutableState<Boolean>,
  canceling: MutableState<Boolean>,
): Unit = with(this) {
  // On a canceled session, restoring is offered only for sessions still ahead.
  if (canceled) {
    if (ahead) PoolButton(
      text = "Вернуть в расписание",
      onClick = { restoring.value = true },
      fillWidth = true,
    )
  } else {
    PoolButton(
      text = "Передать",
      onClick = { handingOver.value = true },
      variant = PoolButtonVariant.Secondary,
      fillWidth = true,
      icon = Res.drawable.ic_arrows_left_right,
    )
    PoolButton(
      text = "Группе",
      onClick = { announcing.value = true },
      variant = PoolButtonVariant.Secondary,
      fillWidth = true,
      icon = Res.drawable.ic_megaphone,
    )
    PoolButton(
      text = "Фото группе",
      onClick = { viewModel.openMediaSend(groupTarget) },
      variant = PoolButtonVariant.Secondary,
      // Пока медиа готовится — кнопку гасим.
      fillWidth = true,
      icon = Res.drawable.ic_camera,
      enabled = !state.value.mediaPreparing,
    )
  }
  // The journal button is shown in every case, canceled or not.
  PoolButton(
    text = "Журнал",
    onClick = { openJournal(viewModel, session) },
    variant = PoolButtonVariant.Secondary,
    fillWidth = true,
    icon = Res.drawable.ic_notebook,
  )
  // Move and cancel need a live session that is still ahead, so a past or canceled one never
  // offers them.
  if (!canceled && ahead) {
    PoolButton(
      text = "Перенести",
      onClick = { moving.value = true },
      variant = PoolButtonVariant.Ghost,
      fillWidth = true,
    )
    PoolButton(
      text = "Отменить тренировку",
      onClick = { canceling.value = true },
      variant = PoolButtonVariant.Ghost,
      danger = true,
      fillWidth = true,
    )
  }
}

/**
 * The journal opens on the month of this session. For a date of the form yyyy-MM-dd, take(7) keeps
 * yyyy-MM; a date shorter than seven characters is passed whole.
 */
private fun openJournal(
  viewModel: CoachViewModel,
  session: Session,
) {
  // Месяц — первые 7 символов даты занятия.
  viewModel.openJournal(
    groupId = session.groupId,
    month = session.date.take(7),
  )
}

/**
 * Retries the group media job that the target's jobKey names.
 */
private fun retryGroupMedia(
  viewModel: CoachViewModel,
  groupTarget: MediaTarget,
) {
  viewModel.retryMedia(groupTarget.jobKey)
}

// Lost marks, one line each, and a button that acknowledges them.
@Composable
internal fun LazyItemScope.lostMarksItem(
  viewModel: CoachViewModel,
  state: State<CoachState>,
): Unit = with(this) {
  Column(
    modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 8.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Each lost mark is a separate Text line in list order; an empty list leaves only the button.
    for (word in state.value.lostMarks) Text(
      text = word,
      color = magenta700,
      fontSize = 13.5.sp,
      lineHeight = 18.sp,
    )
    PoolButton(
      text = "Понятно",
      onClick = viewModel::dismissLostMarks,
      variant = PoolButtonVariant.Ghost,
      fillWidth = true,
      modifier = Modifier.padding(top = 6.dp),
    )
  }
}

/**
 * Puts the athlete's status back to "booked", then clears unmarking.
 */
internal fun markBookedAndClose(
  viewModel: CoachViewModel,
  entry: RosterEntry,
  unmarking: MutableState<RosterEntry?>,
) {
  viewModel.mark(athleteId = entry.athleteId, status = "booked")
  unmarking.value = null
}

/**
 * Records the athlete as "attended", then clears cameAnyway.
 */
internal fun markAttendedAndClose(
  viewModel: CoachViewModel,
  entry: RosterEntry,
  cameAnyway: MutableState<RosterEntry?>,
) {
  viewModel.mark(athleteId = entry.athleteId, status = "attended")
  cameAnyway.value = null
}

/**
 * Reads the current string; setTextValue below writes the same state.
 */
internal fun textValue(text: MutableState<String>): String = text.value

internal fun MutableState<String>.setTextValue(s: String) {
  value = s
}
