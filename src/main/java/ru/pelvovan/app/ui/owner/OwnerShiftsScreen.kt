/*
 * Shows the owner which coaches are on shift and lets them call a coach or edit that coach's pay
 * rate. The screen collects state from OwnerShiftsViewModel and picks a full-screen loading state,
 * a full-screen error state or the staff list. The list is split by whether shiftStartedAt is
 * filled in. Each ShiftRow's buttons only store a member in local state. That stored member opens
 * CallDialog or RateDialog, which send their result through viewModel.call or viewModel.setRate
 * and then clear that state through onDismiss.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.AvatarInitial
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.StaffBoardMember

/**
 * «Смены»: кто из тренеров на смене, кто не отметился; вызов тренера и правка ставки.
 */
@Composable
fun OwnerShiftsScreen(viewModel: OwnerShiftsViewModel, onBack: () -> Unit) {
    // State is collected with lifecycle awareness, so collection pauses while the screen is
    // stopped and each new value recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // calling and rating hold the member whose dialog is open, and null means that dialog is
    // closed; they are remembered, so they survive recomposition but not leaving the screen.
    var calling by remember { mutableStateOf<StaffBoardMember?>(null) }
    var rating by remember { mutableStateOf<StaffBoardMember?>(null) }

    // The dialogs are composed ahead of the when, so an open dialog stays up whichever branch is
    // shown, including during a refresh.
    calling?.let { member ->
        CallDialog(member, { calling = null }, viewModel::call)
    }
    rating?.let { member ->
        RateDialog(member, { rating = null }, viewModel::setRate)
    }

    when {
        // The spinner replaces content only on the first load; once items exist, a reload keeps
        // the list and shows progress through PoolRefreshBox instead.
        state.loading && state.items.isEmpty() -> Loading()
        // The full error screen appears only when there is nothing to show; with cached items the
        // error becomes the inline text further down.
        state.items.isEmpty() && state.error != null -> ErrorState(
            title = "Персонал не загрузился",
            text = state.error,
            onRetry = viewModel::refresh
        )
        else -> {
            // The two filters use opposite conditions, so each member falls in exactly one
            // section; with 5 members and 3 shift starts, the header reads "на месте 3 из 5".
            val onShift = state.items.filter { !it.shiftStartedAt.isNullOrBlank() }
            val off = state.items.filter { it.shiftStartedAt.isNullOrBlank() }
            // loading drives the pull-to-refresh indicator, which keeps the list visible while
            // reloading.
            val refreshing = state.loading
            PoolRefreshBox(refreshing, viewModel::refresh) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                ) {
                    Column(Modifier.padding(horizontal = poolScreenPadding, vertical = 0.dp)) {
                        ScreenHeader(
                            title = "Смены",
                            sub = "на месте ${onShift.size} из ${state.items.size}",
                            onBack = onBack
                        )
                        Text(
                            "Начало смены тренер отмечает сам в своём приложении. Бассейн помнит " +
                                "только открытую смену — закрытые он наружу не отдаёт.",
                            color = neutral700,
                            fontSize = 13.sp,
                            lineHeight = 18.sp
                        )
                        (state.error ?: state.message)?.takeIf { it.isNotBlank() }?.let { text ->
                            Text(
                                text,
                                color = if (state.error != null) magenta700 else cyan700,
                                fontSize = 14.sp,
                                lineHeight = 19.sp,
                                modifier = Modifier.padding(top = 8.dp)
                            )
                        }
                    }

                    // This branch is reached only after loading finished with no error and no
                    // staff, because the first two when cases cover the other empty states.
                    if (state.items.isEmpty()) {
                        EmptyState(
                            "Тренеров нет",
                            "Заведите тренера — без него группа не работает"
                        )
                    }

                    // A section heading is drawn only when the section has at least one member, so
                    // an empty group leaves no orphan heading.
                    if (onShift.isNotEmpty()) {
                        Column(Modifier.padding(horizontal = poolScreenPadding, vertical = 0.dp)) {
                            SectionKicker("У воды сейчас")
                        }
                        onShift.forEach { st ->
                            ShiftRow(st, onCall = { calling = st }, onRate = { rating = st })
                        }
                    }

                    if (off.isNotEmpty()) {
                        Column(Modifier.padding(horizontal = poolScreenPadding, vertical = 0.dp)) {
                            SectionKicker("Не отметились")
                        }
                        off.forEach { st ->
                            ShiftRow(st, onCall = { calling = st }, onRate = { rating = st })
                        }
                    }

                    Spacer(Modifier.height(28.dp))
                }
            }
        }
    }
}

/**
 * ShiftRow renders one member card and holds no state of its own; the Call and Rate buttons just
 * invoke the callbacks supplied by the parent.
 */
@Composable
private fun ShiftRow(
    st: StaffBoardMember,
    onCall: () -> Unit,
    onRate: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .poolBlock(),
        verticalAlignment = Alignment.Top
    ) {
        // A blank name falls back to "?" for the avatar and to "Без имени" for the title.
        AvatarInitial(st.name.ifBlank { "?" })
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = st.name.ifBlank { "Без имени" },
                style = MaterialTheme.typography.titleSmall
            )
            FlowRow(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // This uses the same blank test as the section split, so the tag always agrees
                // with the section the row appears in.
                val started = st.shiftStartedAt
                if (!started.isNullOrBlank()) {
                    Tag("на смене с ${formatTime(started)}", RowStatus.Wait)
                } else {
                    Tag("не отметился", RowStatus.Info)
                }
                (st.currentSession?.group?.takeIf { it.isNotBlank() })?.let { group ->
                    val since = st.currentSession?.startsAt?.let { " с ${formatTime(it)}" }.orEmpty()
                    Tag("ведёт $group$since", RowStatus.Ok)
                }
                // The complaints tag appears only for a positive count, and plural chooses the
                // noun form from that count.
                if (st.openComplaints > 0) {
                    Tag(plural(st.openComplaints, "жалоба", "жалобы", "жалоб"), RowStatus.Crit)
                }
            }
            // listOfNotNull drops attendance and rating when they are null, while both counts are
            // always shown; with no attendance rate but a rating, three parts are joined by " · ".
            val stats = listOfNotNull(
                "${plural(st.sessionsToday, "тренировка", "тренировки", "тренировок")} сегодня",
                plural(st.groupsCount, "группа", "группы", "групп"),
                st.attendanceRate?.let { "доходимость $it %" },
                st.rating?.let { "оценка $it" }
            ).joinToString(" · ")
            Text(
                text = stats,
                modifier = Modifier.padding(top = 4.dp),
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
            // A missing per-session rate is shown as a magenta warning, because the pay
            // calculation described in RateDialog depends on it.
            val rateText = st.ratePerSession?.let { "ставка ${money(it)} за тренировку" }
                ?: "ставка не задана"
            Text(
                text = rateText,
                color = if (st.ratePerSession == null) magenta700 else neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                PoolButton("Вызвать", onCall, PoolButtonVariant.Secondary, compact = true)
                PoolButton("Ставка", onRate, PoolButtonVariant.Ghost, compact = true)
            }
        }
    }
}

@Composable
private fun CallDialog(
    member: StaffBoardMember,
    onDismiss: () -> Unit,
    onSend: (StaffBoardMember, String) -> Unit
) {
    // Keyed on coachId, so the text resets to the default request when a different coach is
    // chosen; closing the dialog removes it from composition, so reopening also starts fresh.
    var text by remember(member.coachId) { mutableStateOf("Подойдите к администратору") }
    PoolDialog(
        title = "Вызвать: ${member.name}",
        onDismiss = onDismiss,
        confirm = {
            PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary)
            PoolButton("Отправить", { onSend(member, text); onDismiss() }, enabled = text.isNotBlank())
        }
    ) {
        Text(
            "Придёт уведомлением в приложение тренера: у бортика телефон не слышно, а между заходами " +
                "уведомление видно.",
            color = neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp
        )
        Spacer(Modifier.height(10.dp))
        PoolField(text, { text = it }, placeholder = "что передать", singleLine = false, minLines = 2)
    }
}

@Composable
private fun RateDialog(
    member: StaffBoardMember,
    onDismiss: () -> Unit,
    onSave: (StaffBoardMember, Double, Double) -> Unit
) {
    // The stored rate is a string parsed as a number and truncated to whole rubles, so "1500.75"
    // shows as "1500". A null or unparseable value leaves the field empty, which keeps Save
    // disabled until a value is entered.
    var perSession by remember(member.coachId) {
        mutableStateOf(member.ratePerSession?.toDoubleOrNull()?.toLong()?.toString().orEmpty())
    }
    // Unlike the per-session rate, a missing or unparseable per-attendee rate starts as "0", so
    // this field never blocks saving.
    var perAttendee by remember(member.coachId) {
        mutableStateOf(member.ratePerAttendee?.toDoubleOrNull()?.toLong()?.toString() ?: "0")
    }
    // Both values are re-parsed on every recomposition; an empty per-attendee field counts as 0.0,
    // while an empty per-session field gives null.
    val session = perSession.trim().toDoubleOrNull()
    val attendee = perAttendee.trim().toDoubleOrNull() ?: 0.0
    PoolDialog(
        title = "Ставка: ${member.name}",
        onDismiss = onDismiss,
        confirm = {
            PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary)
            PoolButton(
                "Сохранить",
                { onSave(member, session ?: 0.0, attendee); onDismiss() },
                enabled = session != null && session >= 0
            )
        }
    ) {
        Text(
            "По ставке считается зарплата и рентабельность тренера в «Финансах». Фактические " +
                "выплаты вносятся отдельно — расходом.",
            color = neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp
        )
        Spacer(Modifier.height(10.dp))
        PoolField(
            perSession,
            { perSession = it.filter(Char::isDigit).take(6) },
            label = "За тренировку, ₽",
            keyboardType = KeyboardType.Number
        )
        Spacer(Modifier.height(10.dp))
        PoolField(
            perAttendee,
            { perAttendee = it.filter(Char::isDigit).take(6) },
            label = "За каждого пришедшего, ₽",
            keyboardType = KeyboardType.Number,
            hint = "0 — доплаты нет"
        )
    }
}
