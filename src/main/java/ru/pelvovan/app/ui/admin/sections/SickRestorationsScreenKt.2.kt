package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.groupShortName
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.RestorationRow
import ru.pelvovan.app.data.remote.SickDecisionsResponse
import ru.pelvovan.app.data.remote.SickGroup
import ru.pelvovan.app.data.remote.SickRestorations
import ru.pelvovan.app.ui.admin.AdminViewModel

/** Содержимое списка экрана возвратов: шапка, выбор группы, очередь, итоги и выбранный список. */
private fun sickRestorationsItems(
    data: SickDecisionsResponse?,
    rest: SickRestorations?,
    total: RestorationRow?,
    onBack: () -> Unit,
    state: State<SickRestorationsState>,
    model: SickRestorationsViewModel,
    fromInbox: Boolean,
    viewModel: AdminViewModel,
    queueOpen: MutableState<Boolean>,
    listState: MutableState<RestorationList>,
    cardOpened: MutableState<String?>,
    lazyColumn: LazyListScope,
) {
    lazyColumn.item { RestorationsHeader(data, onBack, state.value) }
    lazyColumn.item { RestorationsMonthPicker(model, state.value) }
    lazyColumn.item {
        val groups = state.value.groups
        // Выбор группы нужен, только если групп несколько или группа уже выбрана.
        if (groups.size > 1 || state.value.groupId != null) {
            val names = groups.map { it.name }
            Row(
                Modifier.fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = poolScreenPadding, vertical = 4.dp),
            ) {
                PoolSegment(
                    listOf<SickGroup?>(null) + groups,
                    groups.firstOrNull { it.id == state.value.groupId },
                    remember(names) {
                        { g: SickGroup? ->
                            if (g == null) {
                                "Все группы"
                            } else if (g.active) {
                                groupShortName(g.name, names)
                            } else {
                                groupShortName(g.name, names) + " (закрыта)"
                            }
                        }
                    },
                    remember(model) { { g: SickGroup? -> model.setGroup(g?.id) } },
                )
            }
        }
    }
    // The spinner and full error only appear before the first data arrives; after that errors are
    // shown inline above the queue.
    if (data == null && state.value.loading) {
        lazyColumn.item { RestorationsLoading() }
    } else if (data == null && state.value.error != null) {
        lazyColumn.item { RestorationsLoadError(model, state.value) }
    }
    if (data != null && rest != null && total != null) {
        // Here an error sits beside already loaded data, so the stale lists stay visible.
        state.value.error?.let { text ->
            lazyColumn.item {
                Text(
                    text,
                    Modifier.padding(horizontal = poolScreenPadding, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        data.queue?.let { queue ->
            lazyColumn.item { RestorationsQueueCard(queue, fromInbox, viewModel, queueOpen) }
        }
        lazyColumn.item { RestorationTiles(total) }
        // Выдач нет — вместо списков только пояснения.
        if (total.shownIssued == 0) {
            lazyColumn.item { NoRestorationsNote() }
            lazyColumn.item { NoRestorationsHint() }
            // Returning here also skips the list switcher, the lists and the footer, so a month
            // with no issued restorations ends at the explanatory notes.
            return
        }
        lazyColumn.item {
            PoolSegment(
                RestorationList.entries,
                listState.value,
                remember { { it: RestorationList -> it.title } },
                remember { { it: RestorationList -> listState.value = it } },
                Modifier.fillMaxWidth()
                    .padding(horizontal = poolScreenPadding)
                    .padding(top = 22.dp, bottom = 4.dp),
                true,
            )
        }
        when (listState.value) {
            RestorationList.Kids -> {
                lazyColumn.item {
                    ListNote(
                        plural(rest.items.distinctBy { it.athleteId }.size, "ребёнок", "ребёнка", "детей") +
                            ". Нажмите на строку — откроется карточка с телефоном; у детей в архиве карточки нет.",
                    )
                }
                lazyColumn.items(
                    rest.items.size,
                    key = { i -> "k-${rest.items[i].athleteId}-${rest.items[i].source}-$i" },
                ) { i ->
                    val row = rest.items[i]
                    val id = row.athleteId
                    KidRow(
                        row,
                        if (id != null && !row.archived) {
                            // Keyed by viewModel and id so each row keeps its own handler across
                            // recompositions.
                            remember(viewModel, id) {
                                {
                                    viewModel.openAthlete(id)
                                    cardOpened.value = id
                                }
                            }
                        } else {
                            null
                        },
                    )
                }
            }
            RestorationList.Groups -> {
                lazyColumn.item { GroupsListHeader() }
                lazyColumn.items(
                    rest.byGroup.size,
                    key = { i -> "g-${rest.byGroup[i].groupId}-$i" },
                ) { i -> RestorationGroupRow(rest.byGroup[i], model, state.value, listState) }
            }
            RestorationList.Months -> {
                lazyColumn.item { MonthsListHeader() }
                lazyColumn.items(
                    rest.byMonth.size,
                    key = { i -> "m-${rest.byMonth[i].month}-$i" },
                ) { i ->
                    val row = rest.byMonth[i]
                    val title = row.month?.let { m ->
                        monthTitle("$m-01").replaceFirstChar { it.uppercase() }.ifBlank { m }
                    } ?: "Месяц неизвестен"
                    TotalsRow(title, plural(row.kids, "ребёнок", "ребёнка", "детей"), row, null)
                }
            }
        }
        lazyColumn.item { RestorationsFooter() }
    }
}
