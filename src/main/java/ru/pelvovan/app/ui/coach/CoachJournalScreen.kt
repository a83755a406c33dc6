/*
 * Shows a coach's attendance journal for one group and month, built entirely from CoachViewModel
 * state that is collected with lifecycle awareness. The group comes from the argument or from
 * state, and the view model loads the journal whenever the group or the month changes. The screen
 * then shows a header, a group switcher when needed, and either the register sheet or a loading,
 * error or empty placeholder. Every user action goes back to the view model, and its new state
 * recomposes the screen.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.groupShortName
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.ui.common.RegisterSheet

@Composable
fun CoachJournalScreen(
    viewModel: CoachViewModel,
    groupId: String? = null,
    onBack: () -> Unit = { viewModel.closeJournal() },
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // An explicit groupId takes precedence over state.journalGroupId; if both are null,
    // loadJournal receives null.
    val group = groupId ?: state.journalGroupId
    // Both values are effect keys, so shifting the month from RegisterSheet reloads the journal,
    // while a recomposition with unchanged keys does not.
    LaunchedEffect(group, state.registerMonth) { viewModel.loadJournal(group) }
    val register = state.register
    // A day is appended so monthTitle receives a full date string, and the first letter is
    // capitalised for the header.
    val monthTitle = monthTitle(state.registerMonth + "-01")
        .replaceFirstChar { it.uppercase() }

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
    ) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader(
                title = "Журнал",
                subtitle = listOfNotNull(monthTitle, register?.group?.name).joinToString(" · "),
                onBack = onBack,
            )
        }
        // The switcher appears only when there is a choice to make, which needs at least two
        // groups.
        if (state.myGroups.size > 1) {
            val groupNames = state.myGroups.map { it.name }
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = poolScreenPadding, vertical = 4.dp),
            ) {
                PoolSegment(
                    items = state.myGroups,
                    selected = state.myGroups.firstOrNull { it.id == state.journalGroupId },
                    label = { groupShortName(it.name, groupNames) },
                    onSelect = { viewModel.openJournal(it.id) },
                )
            }
        }
        if (register == null) {
            // The branches are checked in order: error, then no groups, then loading. During a
            // refresh the first two are skipped, so a retry shows the spinner instead of the old
            // error.
            when {
                state.registerFailed && !state.refreshingRegister -> ErrorState(
                    title = "Журнал не загрузился",
                    text = "Проверьте интернет и попробуйте ещё раз.",
                    onRetry = { viewModel.loadJournal(group) },
                )
                state.myGroups.isEmpty() && !state.refreshingRegister -> EmptyState(
                    "Групп пока нет",
                    "Группы назначает администратор.",
                )
                else -> Box(Modifier.fillMaxWidth().height(160.dp)) { Loading() }
            }
        } else RegisterSheet(
            register = register,
            month = state.registerMonth,
            onShiftMonth = { viewModel.shiftRegisterMonth(it) },
            hint = "Сегодняшняя колонка заполняется из ведомости — откройте тренировку в расписании. Пустые клетки без отметки администратор увидит как «не отмечено».",
        )
    }
}
