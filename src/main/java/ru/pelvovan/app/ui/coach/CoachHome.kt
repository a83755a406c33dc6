/*
 * Builds the coach's home tiles and the «Сегодня» screen. coachSections creates one CoachViewModel
 * that backs Today, Journal, My Groups, Substitutions, Chats and Absence. It creates one
 * CoachPersonalViewModel shared by the calendar and personal-training tiles, and one
 * CoachRequestsViewModel shared by My Groups and Requests, so a tile sees the state loaded on
 * another. Tile badges are read from the shared CoachState, and opening Today or Chats calls
 * refresh. CoachHomeScreen draws from the same state, in this priority: an open journal, then an
 * open session register, then an open chat. Only when none is open does it show the schedule or
 * task tab.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.Section
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.savedWhen
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_arrows_left_right
import ru.pelvovan.app.resources.ic_calendar
import ru.pelvovan.app.resources.ic_calendar_blank
import ru.pelvovan.app.resources.ic_chat_circle
import ru.pelvovan.app.resources.ic_notebook
import ru.pelvovan.app.resources.ic_people
import ru.pelvovan.app.resources.ic_plus
import ru.pelvovan.app.resources.ic_tray
import ru.pelvovan.app.resources.ic_user_circle
import ru.pelvovan.app.resources.ic_users

/** Вкладка «Задачи» на экране «Сегодня». */
const val COACH_INBOX_TAB = 1

/** Плитки домашнего экрана тренера. */
@Composable
fun coachSections(): List<Section> {
    // The factory lambda gets an object that exposes api, session, marks and shifts. This one
    // instance backs most of the tiles below, so their state is shared.
    val vm = poolViewModel { CoachViewModel(it.api, it.session, it.marks, it.shifts) }
    // Created once here and passed to both the calendar tile and the personal-training tile, so
    // both screens work on the same instance's state.
    val personal = poolViewModel { CoachPersonalViewModel(it.api) }
    // Used by «Мои группы», which opens the sign-up form for a group through openForm, and by the
    // requests tile.
    val requests = poolViewModel { CoachRequestsViewModel(it.api) }
    // Read here only for badges: inboxCount, pending substitutions, chatsBadge and absenceToDo.
    // Any change to them recomposes the tile list.
    val state by vm.state.collectAsState()
    // Tiles appear in this order. The Journal tile's back runs closeJournal before back().
    // CoachHomeScreen checks journalGroupId first, so without this it would keep showing the
    // journal when Today is opened.
    return listOf(
        Section("Сегодня", Res.drawable.ic_tray, badge = state.inboxCount, onOpen = vm::refresh) { back -> CoachHomeScreen(vm, back) },
        Section("Журнал", Res.drawable.ic_notebook) { back -> CoachJournalScreen(vm, onBack = { vm.closeJournal(); back() }) },
        Section("Мои группы", Res.drawable.ic_users) { back ->
            CoachSignupHost(requests) { CoachMyGroupsScreen(vm, back, { group -> requests.openForm(group) }) }
        },
        Section(COACH_REQUESTS_TITLE, Res.drawable.ic_plus) { back -> CoachRequestsScreen(requests, back) },
        Section("Передачи", Res.drawable.ic_arrows_left_right, badge = state.myPendingSubstitutions.size) { back ->
            CoachSubstitutionsScreen(vm, back)
        },
        Section("Чаты", Res.drawable.ic_chat_circle, badge = state.chatsBadge, onOpen = vm::refresh) { back -> CoachChatScreen(vm, back) },
        Section("Не ходят", Res.drawable.ic_people, badge = state.absenceToDo) { back -> CoachAbsenceScreen(vm, back) },
        Section("Анкета", Res.drawable.ic_user_circle) { back ->
            CoachProfileScreen(poolViewModel { CoachProfileViewModel(it.api) }, back)
        },
        Section(COACH_CALENDAR_TITLE, Res.drawable.ic_calendar) { back ->
            CoachCalendarScreen(poolViewModel { CoachCalendarViewModel(it.api) }, back, personal)
        },
        Section("Персональные тренировки", Res.drawable.ic_calendar_blank) { back -> CoachPersonalScreen(personal, back) },
        Section(COACH_LANES_TITLE, Res.drawable.ic_arrows_left_right) { back ->
            CoachLanesScreen(poolViewModel { CoachLanesViewModel(it.api) }, back)
        },
    )
}

/**
 * «Сегодня»: расписание смены и задачи (неотмеченные тренировки, передачи мне, чаты,
 * предупреждения родителей). Открытая тренировка показывает ведомость.
 */
@Composable
fun CoachHomeScreen(viewModel: CoachViewModel, onBack: () -> Unit, startTab: Int = 0) {
    val state by viewModel.state.collectAsState()
    // startTab only seeds the tab on first composition, because remember has no key; passing
    // COACH_INBOX_TAB (1) opens the task tab.
    var tab by remember { mutableIntStateOf(startTab) }
    // «Журнал» из ведомости: журнал группы, «назад» — снова в ведомость.
    if (state.journalGroupId != null) {
        CoachJournalScreen(viewModel)
        return
    }
    // An open register takes precedence over an open chat and over the lists. The toast shows
    // message, else error, and dismissing it clears both through clearMessage.
    if (state.details != null) {
        CoachRegisterScreen(viewModel)
        PoolToastHost(state.message ?: state.error, viewModel::clearMessage)
        return
    }
    // Reached only when no journal or register is open. closeChat resets chatOpen, which brings
    // back the lists.
    if (state.chatOpen != null) {
        CoachChildChat(viewModel, onBack = viewModel::closeChat)
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                ScreenHeader(title = "Сегодня", onBack = onBack)
                // Two tabs, 0 and COACH_INBOX_TAB. The task label carries inboxCount, e.g. «Задачи
                // · 3» with three tasks waiting.
                PoolSegment(
                    items = listOf(0, COACH_INBOX_TAB),
                    selected = tab,
                    label = { if (it == 0) "Расписание" else "Задачи · ${state.inboxCount}" },
                    onSelect = { tab = it },
                )
                // Tapping either the message or the error clears both, because clearMessage sets
                // message and error to null together.
                state.message?.let { Text(it, color = cyan700, fontSize = 13.5.sp, modifier = Modifier.clickable { viewModel.clearMessage() }) }
                state.error?.let { Text(it, color = magenta700, fontSize = 13.5.sp, modifier = Modifier.clickable { viewModel.clearMessage() }) }
                // shiftSavedAt is non-null only when refresh fell back to the cached shift
                // snapshot, so this line marks the schedule as saved data from that moment.
                state.shiftSavedAt?.let {
                    Text("Связи нет. Расписание — на ${savedWhen(it)}.", color = cyan700, fontSize = 13.5.sp)
                }
                // pendingMarks mirrors the mark queue's pending flow; its size is the number of
                // marks still waiting to be sent.
                if (state.pendingMarks.isNotEmpty()) {
                    Text("Отметок ждёт связи: ${state.pendingMarks.size}", color = cyan700, fontSize = 13.5.sp)
                }
                // Each lost mark is shown as its own line, and the «Понятно» button appears only
                // when there is at least one.
                state.lostMarks.forEach { Text(it, color = magenta700, fontSize = 13.5.sp) }
                if (state.lostMarks.isNotEmpty()) PoolButton("Понятно", ForgetLostMarksAction(viewModel), PoolButtonVariant.Ghost)
            }
        }
        // Schedule tab. withShift puts each session into exactly one of sessions or upcoming, so
        // bare session ids stay unique keys.
        if (tab == 0) {
            // The empty state appears only after loading has finished, so it is not shown while
            // the first refresh is still running.
            if (state.sessions.isEmpty() && state.upcoming.isEmpty() && !state.loading) item(content = doneEmptyState)
            items(state.sessions + state.upcoming, key = { it.id }) { s -> SessionLine(s) { viewModel.openSession(s.id) } }
        } else {
            // Task keys carry a one-letter prefix per source (u, s, c, w). All four lists share
            // one LazyColumn, and a bare id could repeat across them.
            items(state.unmarkedSessions, key = { "u" + it.id }) { s -> SessionLine(s) { viewModel.openSession(s.id) } }
            items(state.myPendingSubstitutions, key = { "s" + it.id }) { sub ->
                Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 8.dp)) {
                    Text("Передача: ${sub.groupName}", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("Предлагает ${sub.fromCoachName}", color = neutral700, fontSize = 13.5.sp)
                    // In answerSubstitution, accepting also triggers a full refresh, while
                    // declining only reloads the substitution list.
                    PoolButton("Принять", { viewModel.answerSubstitution(sub.id, "accept") })
                    PoolButton("Отказаться", { viewModel.answerSubstitution(sub.id, "decline") }, PoolButtonVariant.Secondary)
                }
            }
            // Only chats flagged waiting count as tasks. A row without athleteId or athleteName
            // falls back to its own id and name.
            items(state.chats.filter { it.waiting }, key = { "c" + it.id }) { row ->
                Text("Ждёт ответа: ${row.name}", color = magenta700, fontSize = 15.sp,
                    modifier = Modifier.fillMaxWidth().clickable {
                        // The three nulls mean no group name, no text to send right away and no
                        // session attached to the chat.
                        viewModel.openChatWith(row.athleteId ?: row.id, row.athleteName ?: row.name, null, null, null)
                    }.padding(horizontal = poolScreenPadding, vertical = 8.dp))
            }
            // Keyed by notificationId. Tapping opens the related session only when the warning
            // carries a sessionId, and late warnings get the accent colour.
            items(state.warnings, key = { "w" + it.notificationId }) { w ->
                Text(w.body, color = if (w.late) cyan700 else neutral700, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().clickable { w.sessionId?.let(viewModel::openSession) }
                        .padding(horizontal = poolScreenPadding, vertical = 8.dp))
            }
            // The empty state depends on inboxCount rather than on the four lists drawn above.
            if (state.inboxCount == 0) item(content = doneEmptyState)
        }
        item(content = spacer16)
    }
}

/**
 * One tappable row per session: the day title, start time and group, then a status line. A session
 * with status canceled shows «отменена»; any other status shows marked out of booked, with the
 * lane appended when set, e.g. «отмечено 5 из 8 · дорожка 3».
 */
@Composable
private fun SessionLine(s: Session, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = poolScreenPadding, vertical = 10.dp)) {
        Text("${coachDayTitle(s.date, s.startsAt)}, ${formatTime(s.startsAt)} · ${s.groupName}", color = ink,
            fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
        Text(
            if (s.status == "canceled") "отменена" else "отмечено ${s.marked} из ${s.booked}" + (s.lane?.let { " · дорожка $it" } ?: ""),
            color = if (s.status == "canceled") magenta700 else neutral700, fontSize = 13.5.sp,
        )
    }
}
