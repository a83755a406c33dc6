package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.listOfNotNull
import ru.pelvovan.app.core.design.PoolRedButton
import ru.pelvovan.app.core.design.PoolSecondaryButton
import ru.pelvovan.app.core.design.PoolYellowButton
import ru.pelvovan.app.core.design.SizedPoolSecondaryButton
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.ProgressBar3
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.yellow200
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.data.remote.Session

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
    waiting: Map<String, Attendance>,
    restoring: MutableState<Boolean>,
    handingOver: MutableState<Boolean>,
    announcing: MutableState<Boolean>,
    state: State<CoachState>,
    moving: MutableState<Boolean>,
    canceling: MutableState<Boolean>,
    pendingPull: MutableState<MediaPost?>,
) {
    Column(Modifier.padding(horizontal = poolScreenPadding)) {
        val day = coachDayTitle(session.date, session.startsAt)
        val timeFrom = "$day, ${formatTime(session.startsAt)}"
        // listOfNotNull drops the lane part when the lane is null, so the subtitle reads either
        // "day, time" or "day, time · дорожка N" with no dangling separator.
        val threadParts = listOfNotNull(timeFrom, session.lane?.let { "дорожка $it" })
        ScreenHeader(
            title = session.groupName,
            subtitle = threadParts.joinToString(" · "),
            onBack = remember(viewModel) { { viewModel.setScreen(Screen.COACH_HOME) } },
        )
        // A blank movedFrom counts as not moved, so formatDayTime only gets a non-blank value
        // here.
        if (!session.movedFrom.isNullOrBlank()) {
            val movedText = buildString {
                append("Перенесена с ${formatDayTime(session.movedFrom)}")
                // A reason that is blank after trimming is left out rather than shown as an empty
                // "Причина:".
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
        if (canceled) {
            Text(
                "Тренировка отменена",
                color = magenta700,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp,
            )
            // The cancel reason uses the same rule: trimmed, and hidden when empty.
            session.cancelReason?.trim()?.takeIf { it.isNotEmpty() }?.let { reason ->
                Text(
                    "Причина: $reason",
                    color = ink,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
            // ahead decides the explanation. A future session can still be restored, but a past
            // one cannot.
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
            Text(
                "Отмечено $marked из $total",
                color = ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp,
            )
            val counts = buildString {
                append("было $attended")
                append(" · не были $missed")
                // The waiting part appears only when someone is waiting. plural picks the form by
                // count.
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
    // The zero check keeps the bar from getting NaN, since 0 / 0f is not a number. For example, 3
    // marked of 12 gives 0.25.
    if (!canceled) ProgressBar3(
        if (total == 0) 0f else marked / total.toFloat(),
        Modifier.padding(horizontal = poolScreenPadding),
    )
    FlowRow(
        modifier = Modifier
            .padding(horizontal = poolScreenPadding, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (canceled) {
            PoolYellowButton(
                text = if (restoring.value) "Возвращаем…" else "Вернуть тренировку",
                onClick = {
                    if (!restoring.value) {
                        // The flag is set before the call, so a second tap while it is still true
                        // does nothing and the request is sent once. The label shows the busy text
                        // until the flag is cleared.
                        restoring.value = true
                        viewModel.reopenSession(session.id)
                    }
                },
            )
            if (ahead) {
                SizedPoolSecondaryButton(
                    text = if (handingOver.value) "…" else "Передать замене",
                    onClick = {
                        if (!handingOver.value) {
                            // Same guard as restoring: one hand-over request per press while
                            // handingOver stays true.
                            handingOver.value = true
                            viewModel.handOverSession(session.id)
                        }
                    },
                )
            }
        } else {
            // With no one in the session there is nothing to mark, so the button is disabled.
            PoolYellowButton(
                text = "Отметить всех «были»",
                onClick = { viewModel.markSessionAll(session.id) },
                enabled = total > 0,
            )
            SizedPoolSecondaryButton(
                text = "Перенести",
                onClick = { viewModel.setScreen(Screen.COACH_MOVE) },
            )
            // Absentees can be notified only for a session that is no longer ahead. Pause and
            // cancel are offered only for future ones.
            if (!ahead) {
                PoolSecondaryButton(
                    text = if (announcing.value) "…" else "Оповестить отсутствующих",
                    onClick = {
                        if (!announcing.value) {
                            // Same guard: repeat taps send no further notifications while
                            // announcing is true.
                            announcing.value = true
                            viewModel.notifySessionAbsent(session.id)
                        }
                    },
                )
            }
            if (ahead) {
                // The button is highlighted when any pause starts at this session, not merely
                // includes it.
                val pause = state.value.sessionPauses.any { it.firstId == session.id }
                // The moving guard lets only one pause request through until the flag is cleared.
                Button(
                    onClick = { if (!moving.value) { moving.value = true; viewModel.moveSession(session.id) } },
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (pause) yellow200 else Color.White,
                        contentColor = ink,
                    ),
                 ) {
                    Text(if (moving.value) "…" else "Пауза", fontSize = 13.5.sp, lineHeight = 17.sp)
                }
                PoolRedButton(
                    text = "Отменить",
                    onClick = { if (!canceling.value) { canceling.value = true; viewModel.cancelSession(session.id) } },
                )
            }
        }
    }
    // job is null when there is no media job under this target's key.
    val job = state.value.mediaJobs[target.jobKey]
    // Keyed on viewModel and target, so the repost action is rebuilt when the target changes.
    val open = remember(viewModel, target) { { openGroupTarget(viewModel, target) } }
    // A pull does not run here. The tapped post is stored in pendingPull for handling elsewhere.
    MediaLines(job, sentFor(feed, target), onRepost = open, onPull = remember { { post: MediaPost -> pendingPull.value = post } },
        modifier = Modifier.padding(start = poolScreenPadding, end = poolScreenPadding, bottom = 8.dp))
}
