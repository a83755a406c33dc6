package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.InboxRow
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.lessons
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.SickDecisionsResponse
import ru.pelvovan.app.data.remote.SickQueue
import ru.pelvovan.app.data.remote.SickRestorations
import ru.pelvovan.app.ui.admin.AdminViewModel

private fun LazyListScope.sickQueueItem(
    queue: SickQueue,
    fromInbox: Boolean,
    viewModel: AdminViewModel,
    queueOpenDelegate: MutableState<Boolean>,
) {
    item {
        QueueLine(
            queue,
            // No open action when the screen was reached from the inbox.
            onOpen = if (fromInbox) null else remember(viewModel) {
                {
                    // The queue kind is set before the flag that opens the queue.
                    viewModel.setQueueKind("cert")
                    queueOpenDelegate.value = true
                }
            },
        )
    }
}

private fun openRestorationCard(viewModel: AdminViewModel, id: String, cardOpenedDelegate: MutableState<Boolean>) {
    cardOpenedDelegate.value = true
    viewModel.openCard(id)
}

private fun LazyListScope.restorationGroupItems(
    rest: SickRestorations,
    model: SickRestorationsViewModel,
    stateDelegate: State<SickRestorationsState>,
    listDelegate: MutableState<RestorationList>,
) {
    items(rest.byGroup.size) { i ->
        val row = rest.byGroup[i]
        val groupId = row.groupId
        // A blank name falls back to one of two labels: the unknown-group text when there is no
        // id, otherwise the untitled text.
        val title = row.groupName?.takeIf { it.isNotBlank() } ?: if (groupId == null) "Группа неизвестна" else "Без названия"
        val sub = plural(row.kids, "ребёнок", "ребёнка", "детей") +
            if (groupId == null) " · пропущенная тренировка удалена" else ""
        TotalsRow(
            title, sub, row,
            // Choosing another group selects it and switches the list to its kids.
            onClick = if (groupId == null || groupId == stateDelegate.value.groupId) null
            else remember(model, groupId) {
                {
                    model.setGroup(groupId)
                    listDelegate.value = RestorationList.Kids
                }
            },
        )
    }
}

/** Human-readable period label, or null when the period has no start. */
private fun periodWords(period: String, data: SickDecisionsResponse): String? {
    val p = data.period
    if (p.from.isBlank()) return null
    // The trim drops the trailing space when the label is empty. A blank month title falls back to
    // the raw label.
    return if (period == "year") "учебный год ${p.label}".trim() else monthTitle(p.from).ifBlank { p.label }
}

@Composable
private fun QueueLine(queue: SickQueue, onOpen: (() -> Unit)?) {
    // With zero certificates only a plain note is shown, and no open action even when onOpen is
    // set.
    if (queue.certificates == 0) {
        Text(
            "Справок о болезни в очереди нет.",
            modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 8.dp),
            color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
        return
    }
    val certs = plural(queue.certificates, "справка", "справки", "справок")
    val recalc = if (queue.recalcOnly > 0) "; ещё ${queue.recalcOnly} — только перерасчёт (группы пн–пт)" else ""
    // Lessons take precedence over recalcOnly. The recalc note is appended in every branch.
    val title = when {
        queue.lessons > 0 -> "В очереди $certs — примерно ${lessons(queue.lessons)}$recalc"
        queue.recalcOnly > 0 -> "В очереди $certs — тренировок к восстановлению нет$recalc"
        else -> "В очереди $certs — прошедших тренировок в них пока нет"
    }
    val sub = (if (queue.lessons > 0) "Столько пропущенных тренировок вернётся, если справки принять. " else "") +
        if (onOpen != null) "По каждой решают: принять, пересчитать или отклонить."
        else "Разбирают их во «Входящих»."
    InboxRow(
        RowStatus.Wait, title, sub,
        actions = onOpen?.let { open -> { PoolButton("Разобрать", open, compact = true) } },
    )
}
