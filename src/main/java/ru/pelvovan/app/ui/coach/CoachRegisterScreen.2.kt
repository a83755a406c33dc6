package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.FoldKicker
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.savedWhen
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.SessionDetails

// Содержимое списка занятия: шапка, заметки о работе без связи, строки состава
// и свёрнутые разделы гостей и ушедших.
@Suppress("LongParameterList")
private fun LazyListScope.sessionDetailsItems(
    waiting: Map<*, *>,
    roster: List<RosterEntry>,
    here: List<RosterEntry>,
    guests: List<RosterEntry>,
    gone: List<RosterEntry>,
    canceled: Boolean,
    total: Int,
    marked: Int,
    groupTarget: MediaTarget?,
    feed: List<*>,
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
    revoking: MutableState<Boolean>,
    details: SessionDetails,
    commentFor: MutableState<String?>,
    skillFor: MutableState<String?>,
    unmarking: MutableState<String?>,
    cameAnyway: MutableState<String?>,
    remindOf: MutableState<String?>,
    chatWith: MutableState<Pair<String, String>?>,
    absentOf: MutableState<String?>,
    guestsOpen: MutableState<Boolean>,
    goneOpen: MutableState<Boolean>,
) {
    item {
        sessionMainItem(canceled, total, marked, groupTarget, feed, viewModel, session, ahead, attended, missed, waiting, restoring, handingOver, announcing, state, moving, canceling, revoking, this)
    }
    if (state.value.lostMarks.isNotEmpty()) item {
        lostMarksItem(viewModel, state, this@item)
    }

    // The note appears only while the details come from a copy saved at savedAt, which is why
    // later bookings are missing.
    state.value.detailsSavedAt?.let { savedAt ->
        item {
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

    if (waiting.isNotEmpty()) item {
        // Plural picks the form by waiting.size: 1 gives «отметка сохранена», 3 gives «отметки
        // сохранены», 5 gives «отметок сохранено».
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

    if (roster.isEmpty()) item {
        rosterEmptyMessage()
    }

    // Every row in here, guests and gone is keyed by bookingId in the same list, so a booking id
    // must not appear twice across these lists; Compose rejects duplicate keys.
    val rows: (List<RosterEntry>) -> Unit = { list ->
        items(list.size, key = { list[it].bookingId }) { index ->
            rosterEntryItem(this, list, index, groupTarget, canceled, waiting, viewModel, feed, details, session, commentFor, skillFor, unmarking, cameAnyway, state, revoking, remindOf, chatWith, absentOf)
        }
    }

    rows(here)

    // Гости и ушедшие свёрнуты: их строки видны, только когда раздел открыт.
    if (guests.isNotEmpty()) {
        item {
            // The toggle lambda is remembered per item, so it is built once and flips the shared
            // MutableState on each tap.
            FoldKicker("Гости", guests.size, guestsOpen.value, remember { { guestsOpen.value = !guestsOpen.value } })
        }

        // While the section is closed, only its header is emitted and no guest rows are composed.
        if (guestsOpen.value) rows(guests)
    }

    if (gone.isNotEmpty()) {
        item {
            FoldKicker("Ушли из группы", gone.size, goneOpen.value, remember { { goneOpen.value = !goneOpen.value } })
        }

        // Same as guests: while closed, only the header with the count is shown.
        if (goneOpen.value) rows(gone)
    }

    // The footer is always the last item, after any open sections.
    item {
        sessionFooter()
    }
}
