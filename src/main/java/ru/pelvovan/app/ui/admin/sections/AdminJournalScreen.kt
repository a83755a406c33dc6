/*
 * Shows the admin audit journal as a single scrolling list, backed by a JournalViewModel that is
 * built from pool.api and whose state drives everything drawn here. The header switches between
 * the staff and client halves, toggles the undoable-only filter and edits the search query. Typing
 * marks the screen as touched, and each query change then restarts a 300 ms wait before search
 * runs. Below the header, the list shows either one placeholder or the entry rows. Tapping undo on
 * a row stores that entry, which opens a confirmation dialog whose confirm button calls undo on
 * the view model.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlin.time.Instant
import kotlinx.coroutines.delay
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.data.remote.AuditEntry
import ru.pelvovan.app.data.remote.anketaChangeLines
import ru.pelvovan.app.data.remote.isAnketaEdit
import ru.pelvovan.app.ui.admin.AdminViewModel

/**
 * The factory's initializer runs only when the current ViewModelStoreOwner has no JournalViewModel
 * yet, so pool.api is captured once, at first creation.
 */
@Composable
fun AdminJournalScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val pool = LocalPool.current
    val journal: JournalViewModel = viewModel(
        factory = viewModelFactory {
            initializer { JournalViewModel(pool.api) }
        },
    )
    JournalBody(journal, onBack)
}

@Composable
private fun JournalBody(viewModel: JournalViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Holds the entry waiting for confirmation, and a non-null value shows the dialog; since it
    // uses remember rather than rememberSaveable, an open dialog does not survive recreation of
    // the activity.
    var confirming by remember { mutableStateOf<AuditEntry?>(null) }
    // Stays false until the user types, so opening the screen does not fire a search for the
    // initial query; once set to true it never goes back to false.
    var touched by remember { mutableStateOf(false) }

    // Keyed on the query, so every change cancels the pending coroutine. Typing two letters 100 ms
    // apart therefore leads to a single search, run 300 ms after the second letter.
    LaunchedEffect(state.query) {
        if (touched) {
            delay(300)
            viewModel.search()
        }
    }

    // The dialog is cleared as soon as undo is dispatched, without waiting for it to finish; the
    // result reaches the screen only through state.
    confirming?.let { entry ->
        UndoDialog(
            entry = entry,
            onConfirm = {
                viewModel.undo(entry)
                confirming = null
            },
            onClose = { confirming = null },
        )
    }

    PoolBackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize()) {
        PoolRefreshBox(
            onRefresh = viewModel::refresh,
            refreshing = state.loading && state.items.isNotEmpty(),
        ) {
            LazyColumn(Modifier.fillMaxWidth()) {
                item {
                    JournalHead(
                        state = state,
                        model = viewModel,
                        onBack = onBack,
                        onTyped = { touched = true },
                    )
                }
                when {
                    state.loading && state.items.isEmpty() -> item { Loading() }
                    state.error != null && state.items.isEmpty() -> item {
                        ErrorState(
                            title = "Журнал не загрузился",
                            text = state.error,
                            onRetry = viewModel::refresh,
                        )
                    }
                    state.items.isEmpty() -> item { JournalEmpty(state, viewModel) }
                }
                // Rows are keyed by entry id so they keep their identity across refreshes; Compose
                // requires these keys to be unique. While any load runs, busy disables every undo
                // button.
                items(state.items, key = { it.id }) { entry ->
                    JournalEntryRow(
                        entry = entry,
                        busy = state.loading,
                        onUndo = { confirming = entry },
                    )
                }
                // Trailing space so the last row is not flush with the bottom edge.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
        PoolToastHost(state.message, viewModel::clearMessage)
    }
}

/**
 * Rendered as the first list item, so the header scrolls away together with the entries.
 */
@Composable
private fun JournalHead(
    state: JournalState,
    model: JournalViewModel,
    onBack: () -> Unit,
    onTyped: () -> Unit,
) {
    Column(
        Modifier.padding(horizontal = poolScreenPadding),
    ) {
        ScreenHeader(title = "Журнал действий", onBack = onBack)
        Text(
            text = journalNote(state),
            modifier = Modifier.padding(bottom = 10.dp),
            color = neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
        // Сотрудники / Клиенты — первый уровень журнала.
        PoolSegment(
            options = JournalHalf.entries,
            selected = state.half,
            onSelect = model::setHalf,
            label = { it.title },
            modifier = Modifier.fillMaxWidth(),
            equalWeight = true,
        )
        Spacer(Modifier.height(8.dp))
        // Maps the segment index to the flag: 0 means undoable only and 1 means all actions, and
        // the selected value maps back the same way.
        PoolSegment(
            options = listOf("Только отменяемые", "Все"),
            selected = if (state.onlyUndoable) 0 else 1,
            onSelect = { model.setOnly(it == 0) },
        )
        Spacer(Modifier.height(8.dp))
        // onTyped runs before setQuery, so touched is already true when the effect restarts for
        // the new query.
        PoolField(
            value = state.query,
            onValueChange = {
                onTyped()
                model.setQuery(it)
            },
            placeholder = if (state.half == JournalHalf.Staff) "Имя сотрудника" else "Имя клиента",
        )
        Spacer(Modifier.height(6.dp))
    }
}

/**
 * The client text ignores the filter; only the staff half changes its wording with onlyUndoable.
 */
private fun journalNote(state: JournalState): String =
    if (state.half == JournalHalf.Clients) {
        "Что делали семьи: заявки, анкеты, справки, " +
            "ответы о съёмке. Вернуть можно правку анкеты, которая " +
            "изменила имя ребёнка, — остальное здесь только для истории."
    } else if (state.onlyUndoable) {
        "Показано то, что можно вернуть: перенос и отмена " +
            "тренировки, запись в группу и отчисление."
    } else {
        "Всё, что делали в бассейне. Вернуть можно перенос и отмену " +
            "тренировки, запись в группу и отчисление."
    }

@Composable
private fun JournalEmpty(state: JournalState, model: JournalViewModel) {
    // Shows "show all" only when the undoable filter is on and the query is blank; with a query,
    // the emptiness may come from the search, so the generic message is shown.
    if (state.onlyUndoable && state.query.isBlank()) {
        // Пусто только из-за фильтра «Только отменяемые» — предлагаем показать все действия.
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            EmptyState(
                title = "Возвращать нечего",
                text = if (state.half == JournalHalf.Staff) {
                    "Переносов тренировок и записей в группы пока не было."
                } else {
                    "Правок анкеты, изменивших имя ребёнка, пока не было."
                },
            )
            // Turning the filter off here is the same as choosing "Все" in the header segment.
            PoolButton(
                text = "Показать все действия",
                onClick = { model.setOnly(false) },
                variant = PoolButtonVariant.Ghost,
                compact = true,
            )
        }
    } else {
        EmptyState(title = "Ничего не найдено")
    }
}

@Composable
private fun JournalEntryRow(
    entry: AuditEntry,
    busy: Boolean,
    onUndo: () -> Unit,
) {
    // An entry counts as undone whenever undoneAt is set, and such rows are drawn at 60% opacity.
    val done = entry.undoneAt != null
    Column(
        Modifier.fillMaxWidth().alpha(if (done) 0.6f else 1f).poolBlock(),
    ) {
        // Когда — и кто это сделал.
        Text(
            text = "${journalTime(entry.createdAt)} · ${entry.actorName?.takeIf { it.isNotBlank() } ?: "система"}",
            color = neutral700,
            fontSize = 12.5.sp,
            lineHeight = 16.sp,
        )
        // A blank title falls back to the raw action value, so the row is never left without a
        // heading.
        Text(
            text = entry.title.ifBlank { entry.action },
            color = ink,
            fontSize = 15.5.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
        )
        // The subject line is skipped when it is null or blank.
        entry.subject?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                color = neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
        // Что изменилось в анкете.
        entry.anketaChangeLines().forEach { line ->
            Text(
                text = line,
                color = neutral600,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }

        // Exactly one tail is shown: an undone tag that adds the undoer's name when present;
        // otherwise the undo button when canUndo; otherwise the refusal reason, or nothing if that
        // is blank.
        if (done) {
            Tag(
                text = "отменено" +
                    entry.undoneName?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                modifier = Modifier.padding(top = 6.dp),
            )
        } else if (entry.canUndo) {
            PoolButton(
                text = if (entry.isAnketaEdit()) "Вернуть как было" else "Отменить",
                onClick = onUndo,
                variant = PoolButtonVariant.Ghost,
                fullWidth = true,
                enabled = !busy,
                compact = true,
                modifier = Modifier.padding(top = 2.dp),
            )
        } else {
            entry.undoRefusal?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = 4.dp),
                    color = neutral600,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}

@Composable
private fun UndoDialog(
    entry: AuditEntry,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
) {
    // isRevert chooses every wording in the dialog: the title, the confirm label and the
    // explanation.
    val isRevert = entry.isAnketaEdit()
    PoolDialog(
        title = if (isRevert) "Вернуть как было?" else "Отменить действие?",
        onClose = onClose,
        actions = {
            PoolButton(
                text = "Отмена",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary,
            )
            PoolButton(
                text = if (isRevert) "Вернуть" else "Отменить",
                onClick = onConfirm,
                fullWidth = true,
            )
        },
    ) {
        // Joins the title, with the same fallback to action, and the subject with " · ", leaving
        // the separator out when there is no subject.
        Text(
            text = entry.title.ifBlank { entry.action } +
                entry.subject?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
            color = ink,
            fontSize = 15.sp,
            lineHeight = 21.sp,
        )
        // Repeats the anketa change lines so the admin sees what will be reverted before
        // confirming.
        entry.anketaChangeLines().forEach {
            Text(
                text = it,
                modifier = Modifier.padding(top = 4.dp),
                color = ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = if (isRevert) {
                "Имя вернётся в карточку и анкету, квитанции перевыпустятся на прежнее имя, " +
                    "родитель получит сообщение."
            } else {
                "Система вернёт сделанное. Если действие задело родителей, им уйдёт уведомление."
            },
            color = neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}

// Время — по Новосибирску, а не по часовому поясу телефона.
private val journalZone = TimeZone.of("Asia/Novosibirsk")

/**
 * Parses an ISO instant string, moves it into journalZone and formats it as day.month hour:minute
 * without the year. An instant at 03:05 UTC becomes 10:05, because that zone is UTC+7. Any parse
 * failure yields "—" instead of an exception.
 */
private fun journalTime(value: String): String =
    runCatching {
        val at = Instant.parse(value).toLocalDateTime(journalZone)
        "${at.dayOfMonth.two()}.${at.monthNumber.two()} ${at.hour.two()}:${at.minute.two()}"
    }.getOrDefault("—")

/**
 * Pads to two digits: 5 becomes "05", while 12 stays "12".
 */
private fun Int.two(): String = if (this < 10) "0$this" else "$this"
