/*
 * Lists one day's training sessions for admins, with a lanes window for the same day below the
 * list. Opening a session swaps the list for its roster, where attendance can be marked and
 * comments and awards managed, alongside announce, cancel, restore and move actions.
 * SessionsViewModel owns the date, the session list and the open details. PoolWeekViewModel is fed
 * again through show(date, revision) whenever either value changes, so each list load also reloads
 * the lanes. Free-text prompts share one dialog driven by a title, label and action triple, while
 * moving and lane cells have their own dialogs.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.ui.admin.AdminViewModel

/** Тренировки дня; открытая тренировка — состав с отметками, комментарии, награды и действия. */
@Composable
fun AdminSessionsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val vm: SessionsViewModel = poolViewModel { SessionsViewModel(it.api) }
    val state by vm.state.collectAsStateWithLifecycle()
    // Дорожки того же дня под списком; каждая загрузка списка (revision) освежает и их.
    val week = poolViewModel { PoolWeekViewModel(it.api, it.session) }
    val weekState by week.state.collectAsStateWithLifecycle()
    // Runs again on every change of date or revision, so a list reload also updates the lanes.
    LaunchedEffect(state.date, state.revision) { week.show(state.date, state.revision) }
    // Holds the lane cell picked in the window; non-null shows WeekCellDialog.
    var cell by remember { mutableStateOf<WeekCell?>(null) }
    val details = state.details
    // With details open, back only closes them; otherwise it leaves the screen.
    PoolBackHandler(onBack = if (details != null) vm::close else onBack)
    // Что спрашиваем текстом: (заголовок, подпись поля, действие).
    var asking by remember { mutableStateOf<Triple<String, String, (String) -> Unit>?>(null) }
    var moving by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize()) {
            // Both modes share one LazyColumn with string item keys; details decides which set is
            // emitted.
            if (details == null) {
                item("head") {
                    Column(Modifier.padding(horizontal = poolScreenPadding)) {
                        ScreenHeader("Тренировки", subtitle = formatDate(state.date), onBack = onBack)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            PoolButton("← день", { vm.shiftDay(-1) }, PoolButtonVariant.Ghost)
                            // "Сегодня" appears only when another day is shown.
                            if (state.date != today()) PoolButton("Сегодня", { vm.showDay(today()) }, PoolButtonVariant.Ghost)
                            PoolButton("день →", { vm.shiftDay(1) }, PoolButtonVariant.Ghost)
                        }
                    }
                }
                when {
                    // The loading item shows only before the first load completes, so later
                    // reloads keep the current list. The error item needs an empty list.
                    state.loading && !state.loaded -> item("loading", content = ComposableSingletonsAdminSessionsScreen.loadingItem)
                    state.error != null && state.sessions.isEmpty() -> item("error") {
                        ErrorState(title = "Не удалось загрузить тренировки", text = state.error, onRetry = vm::load)
                    }
                    state.sessions.isEmpty() -> item("empty") {
                        Text("В этот день тренировок нет", Modifier.padding(poolScreenPadding), color = neutral700)
                    }
                    else -> items(state.sessions, key = { it.id }) { s -> SessionRow(s) { vm.open(s.id) } }
                }
                // Picking a session from another day first switches to that day, then opens the
                // session, in that order.
                lanesWindow(state.date, weekState, week, { cell = it }, vm::openDay) { day, id -> vm.showDay(day); vm.open(id) }
                item("bottom", content = ComposableSingletonsAdminSessionsScreen.bottomSpacerItem)
            } else {
                val s = details.session
                item("session") {
                    Column(Modifier.padding(horizontal = poolScreenPadding)) {
                        ScreenHeader(s.groupName, subtitle = sessionLine(s), onBack = vm::close)
                        state.detailsError?.let { Text(it, color = neutral700) }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            PoolButton("Объявление", { asking = Triple("Объявление группе", "Текст", vm::announce) }, PoolButtonVariant.Secondary)
                            // A canceled session offers only restore; any other status offers move
                            // and cancel.
                            if (s.status == "canceled") PoolButton("Вернуть", vm::restore, PoolButtonVariant.Secondary)
                            else {
                                PoolButton("Перенести", { moving = true }, PoolButtonVariant.Secondary)
                                // A cancel reason is required because the prompt's Готово button
                                // stays disabled on blank text.
                                PoolButton("Отменить", { asking = Triple("Отменить тренировку?", "Причина", vm::cancel) }, PoolButtonVariant.Ghost)
                            }
                        }
                    }
                }
                item("gap", content = ComposableSingletonsAdminSessionsScreen.smallSpacerItem)
                // The empty-roster placeholder is shown alone, since the items call below then
                // emits nothing.
                if (details.roster.isEmpty()) item("none", content = ComposableSingletonsAdminSessionsScreen.emptyRosterItem)
                // Rows are keyed by bookingId. The award button always sends "medal" and "effort",
                // and removal takes the last award in the list, doing nothing when there are none.
                items(details.roster, key = { it.bookingId }) { e ->
                    RosterLine(
                        e,
                        onMark = { status -> vm.mark(e.athleteId, status) },
                        onComment = { asking = Triple("Комментарий: ${e.fullName}", "Комментарий", { t -> vm.saveComment(e.athleteId, t) }) },
                        onAward = { vm.giveAward(e.athleteId, "medal", "effort") },
                        onRemoveAward = { e.awards.lastOrNull()?.let(vm::removeAward) },
                    )
                }
                item("end", content = ComposableSingletonsAdminSessionsScreen.largeSpacerItem)
            }
        }
        PoolToastHost(message = state.message, onShown = vm::clearMessage)
    }

    // The draft is keyed by title, so a prompt with a different title starts empty. Готово runs
    // the stored action with the text and then closes the dialog.
    asking?.let { (title, label, act) ->
        var text by remember(title) { mutableStateOf("") }
        PoolDialog(title, { asking = null }, {
            PoolButton("Отмена", { asking = null }, PoolButtonVariant.Secondary)
            PoolButton("Готово", { act(text); asking = null }, enabled = text.isNotBlank())
        }) {
            PoolField(text, { text = it }, label, modifier = Modifier.fillMaxWidth())
        }
    }
    // The day, when given, is shown before the session opens; a null day opens the session on the
    // current day.
    cell?.let { c -> WeekCellDialog(c, { cell = null }) { id, day -> day?.let(vm::showDay); vm.open(id) } }
    // The fields are remembered inside the if, so they reset each time the dialog reopens; the
    // date starts at the shown day.
    if (moving) {
        var date by remember { mutableStateOf(state.date) }
        var time by remember { mutableStateOf("") }
        var reason by remember { mutableStateOf("") }
        PoolDialog("Перенести тренировку", { moving = false }, {
            PoolButton("Отмена", { moving = false }, PoolButtonVariant.Secondary)
            // Only a non-blank time is required; date and reason are passed exactly as typed,
            // without validation here.
            PoolButton("Перенести", { vm.move(date, time, reason); moving = false }, enabled = time.isNotBlank())
        }) {
            PoolField(date, { date = it }, "Дата (ГГГГ-ММ-ДД)", modifier = Modifier.fillMaxWidth())
            PoolField(time, { time = it }, "Время (ЧЧ:ММ)", modifier = Modifier.fillMaxWidth())
            PoolField(reason, { reason = it }, "Причина", modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Builds "start–end · дорожка N · coach · отменена", dropping the lane and coach parts when null
 * and the last part unless the status is "canceled".
 */
private fun sessionLine(s: Session): String = listOfNotNull(
    "${formatTime(s.startsAt)}–${formatTime(s.endsAt)}",
    s.lane?.let { "дорожка $it" },
    s.coachName,
    "отменена".takeIf { s.status == "canceled" },
).joinToString(" · ")

@Composable
private fun SessionRow(s: Session, onOpen: () -> Unit) {
    // The whole row is clickable and opens the session's details.
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = poolScreenPadding, vertical = 10.dp)) {
        Text(s.groupName, fontSize = 16.sp)
        // Appends booked and marked counts to the shared session line.
        Text("${sessionLine(s)} · записано ${s.booked}, отмечено ${s.marked}", color = neutral700, fontSize = 13.sp)
    }
}

/**
 * Status maps to "был", "опоздал" or "не был"; "booked" and unknown values add no status text. The
 * current mark's button uses the Primary style.
 */
@Composable
private fun RosterLine(
    e: RosterEntry,
    onMark: (String) -> Unit,
    onComment: () -> Unit,
    onAward: () -> Unit,
    onRemoveAward: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 8.dp)) {
        Text(e.fullName, fontSize = 16.sp)
        Text(
            listOfNotNull(
                when (e.status) { "attended" -> "был"; "late" -> "опоздал"; "missed" -> "не был"; else -> null },
                e.coachComment,
                "наград: ${e.awards.size}".takeIf { e.awards.isNotEmpty() },
            ).joinToString(" · "),
            color = neutral700, fontSize = 13.sp,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PoolButton("Был", { onMark("attended") }, if (e.status == "attended") PoolButtonVariant.Primary else PoolButtonVariant.Secondary)
            PoolButton("Не был", { onMark("missed") }, if (e.status == "missed") PoolButtonVariant.Primary else PoolButtonVariant.Secondary)
            // "Снять" sends "booked" to clear the mark and appears only when the status is
            // something other than "booked".
            if (e.status != "booked") PoolButton("Снять", { onMark("booked") }, PoolButtonVariant.Ghost)
            PoolButton("Комментарий", onComment, PoolButtonVariant.Ghost)
            PoolButton("Медаль", onAward, PoolButtonVariant.Ghost)
            // Shown only when awards exist, so removing always has a last award to take.
            if (e.awards.isNotEmpty()) PoolButton("Снять награду", onRemoveAward, PoolButtonVariant.Ghost)
        }
    }
}
