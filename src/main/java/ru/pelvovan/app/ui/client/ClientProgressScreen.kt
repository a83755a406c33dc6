/*
 * Shows visit history for the selected child and the client's own requests, reading everything
 * from the shared ClientViewModel state. Picking another child in the segment changes
 * state.selected. That re-keys the effect, which loads the new child's history into state.history.
 * The three top-level functions turn server status and kind codes into Russian labels, with a
 * default label for any code they do not list.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding

/** Прогресс: ведомость посещений выбранного ребёнка и мои заявки. */
@Composable
fun ClientProgressScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val athlete = state.selected
    // Keyed on the selected id, so the effect reruns when the child changes. It does nothing while
    // no child is selected.
    LaunchedEffect(athlete?.id) { athlete?.let { viewModel.loadHistory(it.id) } }
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                ScreenHeader("Прогресс", athlete?.fullName, onBack)
                // The switcher appears only with two or more children; with one or none, the
                // header alone is shown.
                if (state.athletes.size > 1) {
                    PoolSegment(options = state.athletes, selected = athlete, label = { it.firstName }, onSelect = viewModel::select)
                }
            }
        }
        item { ScreenError(state.error) }
        item { SectionKicker("Тренировки", modifier = Modifier.padding(horizontal = poolScreenPadding)) }
        // The list is empty both when no child is selected and when that child's history has not
        // arrived yet, and both cases show the no-trainings item.
        val visits = athlete?.let { state.history[it.id] }.orEmpty()
        if (visits.isEmpty()) item(content = progressNoTrainingsItem)
        visits.forEach { v ->
            item {
                Column(Modifier.fillMaxWidth().poolBlock()) {
                    Text("${formatDate(v.date)} · ${visitStatusText(v.status)}", color = ink, fontSize = 15.sp)
                }
            }
        }
        item(content = progressSpacer16Item)
        item { SectionKicker("Мои заявки", modifier = Modifier.padding(horizontal = poolScreenPadding)) }
        if (state.requests.isEmpty()) item(content = progressNoRequestsItem)
        state.requests.forEach { r ->
            item(key = "request-${r.id}") {
                Column(Modifier.fillMaxWidth().poolBlock()) {
                    Text(requestKindText(r.kind), color = ink, fontSize = 15.sp)
                    // Null parts are dropped before joining. For example, status returned, no
                    // athlete name and a creation date give the returned label, a dot separator
                    // and the formatted date.
                    NoteText(listOfNotNull(requestStatusText(r.status), r.athleteName, r.createdAt?.let(::formatDate)).joinToString(" · "))
                    r.reviewNote?.takeIf { it.isNotBlank() }?.let { NoteText("«$it»") }
                }
            }
        }
        item(content = progressSpacer24Item)
    }
}

/** Отметка в ведомости словами. */
fun visitStatusText(status: String): String = when (status) {
    "present", "done" -> "был(а)"
    "absent" -> "пропуск"
    "sick" -> "болел(а)"
    "canceled" -> "предупредили, не придёт"
    "late" -> "опоздание"
    else -> "записан(а)"
}

/**
 * Any kind not listed here, including kinds the server may add later, reads as a generic request
 * to the administrator.
 */
fun requestKindText(kind: String): String = when (kind) {
    "signup" -> "Запись в группу"
    "transfer" -> "Перевод в другую группу"
    "receipt_dispute" -> "Спор о квитанции"
    "remove_child" -> "Убрать ребёнка"
    else -> "Просьба администратору"
}

/**
 * Unlisted statuses read as waiting for an answer. Approved and done share the completed label.
 */
fun requestStatusText(status: String): String = when (status) {
    "draft" -> "черновик"
    "returned" -> "вернули на исправление"
    "approved", "done" -> "выполнена"
    "rejected" -> "отклонена"
    else -> "ждёт ответа"
}
