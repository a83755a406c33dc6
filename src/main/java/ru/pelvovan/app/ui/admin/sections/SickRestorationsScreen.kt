/*
 * Shows administrators the make-up lessons granted for sick notes, with filters for period and
 * group, a line about the sick-note queue, summary tiles and a list you can switch between kids,
 * groups and months. SickRestorationsScreen reads state from SickRestorationsViewModel and
 * AdminViewModel. Three remembered flags decide whether the athlete card, the certificates queue
 * or the list itself is drawn. The list is a single LazyColumn filled by sickRestorationsItems,
 * which reads the state holder as it draws. User actions call setPeriod, setGroup and load on the
 * model, and openCard and setQueueKind on the admin model.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.ui.admin.AdminCertificatesScreen
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.AthleteCardScreen
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.State
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.SickDecisionsResponse
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.InboxRow
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.lessons
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.SickQueue
import ru.pelvovan.app.data.remote.SickRestorations
import androidx.compose.foundation.layout.height
import ru.pelvovan.app.data.remote.RestorationRow
import ru.pelvovan.app.ui.owner.Stat
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.SickMakeup
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import ru.pelvovan.app.ui.admin.AdminState
import ru.pelvovan.app.core.design.groupShortName
import ru.pelvovan.app.data.remote.SickGroup

/**
 * Period options as key and label pairs. The key is what setPeriod receives and what state.period
 * is compared with. The "year" key also changes the wording in periodWords.
 */
private val PERIODS = listOf("year" to "\u0423\u0447\u0435\u0431\u043d\u044b\u0439 \u0433\u043e\u0434", "month" to "\u042d\u0442\u043e\u0442 \u043c\u0435\u0441\u044f\u0446", "prev_month" to "\u041f\u0440\u043e\u0448\u043b\u044b\u0439 \u043c\u0435\u0441\u044f\u0446")

/**
 * Uses early returns so that only one thing is drawn per composition: the athlete card, the
 * certificates queue, or the refreshable list. fromInbox only removes the queue line's open
 * action.
 */
@Composable
fun SickRestorationsScreen(viewModel: AdminViewModel, onBack: () -> Unit, fromInbox: Boolean = false) {
    val model = poolViewModel { SickRestorationsViewModel(it.api) }
    // The State holder itself is passed down, so each lazy item reads the current value when it
    // composes instead of a value captured here.
    val stateHolder = model.state.collectAsStateWithLifecycle()
    val state by stateHolder
    val adminState by viewModel.state.collectAsStateWithLifecycle()
    // The selected list tab starts on Kids. It is kept across recompositions with remember, and is
    // lost when the screen leaves composition.
    val list = remember { mutableStateOf(RestorationList.Kids) }
    val cardOpened = remember { mutableStateOf(false) }
    val queueOpen = remember { mutableStateOf(false) }
    val lazyListState = androidx.compose.foundation.lazy.rememberLazyListState()
    // Keyed on Unit, so model.open() is called once each time the screen enters composition.
    LaunchedEffect(Unit) { model.open() }
    // The card counts as showing while it is loading as well as once it has loaded.
    val cardShowing = adminState.card != null || adminState.cardLoading
    // Карточка спортсмена скрылась — сбрасываем флаг её открытия.
    LaunchedEffect(cardShowing) {
        if (!cardShowing) cardOpened.value = false
    }
    // The card is drawn only if this screen set cardOpened and the admin model has a card or is
    // loading one; Loading fills the gap until the card arrives. A card opened elsewhere, with
    // cardOpened false, leaves the list on screen.
    if (cardOpened.value && cardShowing) { adminState.card?.let { AthleteCardScreen(viewModel, it) } ?: Loading(); return }
    if (queueOpen.value) {
        // Leaving the queue switches its filter back to all kinds and reloads the list, since decisions
        // there change the counts.
        AdminCertificatesScreen(viewModel) { onQueueAll(viewModel, model, queueOpen) }
        return
    }
    // Reached only when the list is drawn, because both early returns skip it; the card and queue
    // screens handle back themselves.
    PoolBackHandler(onBack = onBack)
    // All three values must be non-null for sickRestorationsItems to draw the content below the
    // filters.
    val data = state.data
    val restorations = data?.restorations
    val total = restorations?.total
    // The refresh indicator shows only when a reload runs over data that is already there. The
    // first load, with no data yet, uses the loading item inside the list instead.
    ru.pelvovan.app.core.design.PoolRefreshBox(
        refreshing = state.loading && data != null,
        onRefresh = remember(model) { { model.load() } },
    ) {
        SickRestorationsList(lazyListState, data, stateHolder, onBack, model, restorations, total, fromInbox, viewModel, queueOpen, list, cardOpened)
    }
}

/**
 * The subtitle joins the fixed phrase, the period words and the selected group's name with " · ",
 * leaving out nulls. If groupId matches none of the loaded groups, the name is left out.
 */
@Composable
internal fun LazyItemScope.RestorationsHeader(
    data: SickDecisionsResponse?,
    onBack: () -> Unit,
    state: State<SickRestorationsState>,
) {
    Column(modifier = Modifier.padding(horizontal = poolScreenPadding)) {
        ScreenHeader(
            title = "Восстановления",
            subtitle = listOfNotNull(
                "по больничным",
                data?.let { periodWords(sickRestorationsState(state).period, it) },
                sickRestorationsState(state).groupId?.let { id -> sickRestorationsState(state).groups.firstOrNull { it.id == id }?.name },
            ).joinToString(" · "),
            onBack = onBack,
        )
    }
}

/**
 * The selected option is null when state.period matches none of the PERIODS keys; tapping an
 * option sends its key to setPeriod.
 */
@Composable
internal fun LazyItemScope.PeriodsRow(
    model: SickRestorationsViewModel,
    state: State<SickRestorationsState>,
) {
    // PoolSegment puts the segments that don't fit on a narrow screen on the next line instead of
    // squeezing them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = poolScreenPadding, vertical = 4.dp),
    ) {
        PoolSegment(
            options = PERIODS,
            selected = PERIODS.firstOrNull { it.first == sickRestorationsState(state).period },
            label = { it.second },
            onSelect = { model.setPeriod(it.first) },
        )
    }
}

/**
 * Full-width error shown when nothing has loaded yet; retry calls model.load.
 */
@Composable
internal fun LazyItemScope.RestorationsError(model: SickRestorationsViewModel, state: State<SickRestorationsState>) {
    ErrorState(
        title = "Восстановления не загрузились",
        text = sickRestorationsState(state).error,
        onRetry = remember(model) { model::load },
    )
}

/**
 * Adds one list item holding QueueLine. Its open action first switches the admin queue to "cert",
 * then raises queueOpen, so the next composition of SickRestorationsScreen draws
 * AdminCertificatesScreen.
 */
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
                    viewModel.setQueueKind("cert")
                    queueOpenDelegate.value = true
                }
            },
        )
    }
}

/**
 * The flag is raised before openCard so that when cardShowing turns true, the card branch is taken
 * instead of the list.
 */
private fun openRestorationCard(viewModel: AdminViewModel, id: String, cardOpenedDelegate: MutableState<Boolean>) {
    cardOpenedDelegate.value = true
    viewModel.openCard(id)
}

/**
 * One TotalsRow per byGroup entry, in the order the response gives.
 */
private fun LazyListScope.restorationGroupItems(
    rest: SickRestorations,
    model: SickRestorationsViewModel,
    stateDelegate: State<SickRestorationsState>,
    listDelegate: MutableState<RestorationList>,
) {
    items(rest.byGroup.size) { i ->
        val row = rest.byGroup[i]
        val groupId = row.groupId
        // A non-blank name is used as is. Otherwise a null groupId gives the unknown-group text
        // and a known id gives the no-name text.
        val title = row.groupName?.takeIf { it.isNotBlank() } ?: if (groupId == null) "Группа неизвестна" else "Без названия"
        // Kid count in the right plural form. Rows without a group also say that the missed
        // training was deleted.
        val sub = plural(row.kids, "ребёнок", "ребёнка", "детей") +
            if (groupId == null) " · пропущенная тренировка удалена" else ""
        // A row is clickable only if it has a groupId that is not already selected; rows without a
        // group and the current group get no action.
        TotalsRow(
            title, sub, row,
            // Choosing another group selects it and switches the list to its kids.
            onClick = if (groupId == null || groupId == stateDelegate.value.groupId) null
            else remember(model, groupId) {
                {
                    model.setGroup(groupId)
                    // After a group is picked, the list switches back to Kids so its children are
                    // shown at once.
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
    // For "year", the fixed phrase is joined with the period label and trimmed, so an empty label
    // leaves no trailing space. For other periods the month title of from is used, or the label if
    // that title is blank.
    return if (period == "year") "учебный год ${p.label}".trim() else monthTitle(p.from).ifBlank { p.label }
}

/**
 * With zero certificates it shows only a plain note and returns, with no status row and no button.
 * Otherwise it builds an InboxRow whose button exists only when onOpen is non-null.
 */
@Composable
private fun QueueLine(queue: SickQueue, onOpen: (() -> Unit)?) {
    if (queue.certificates == 0) {
        Text(
            "Справок о болезни в очереди нет.",
            modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 8.dp),
            color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
        return
    }
    val certs = plural(queue.certificates, "справка", "справки", "справок")
    // The recalculation suffix is added in the first two title branches. For example, certificates
    // 3, lessons 5 and recalcOnly 1 gives the count of 3 notes, about 5 lessons, then the suffix
    // for 1 more.
    val recalc = if (queue.recalcOnly > 0) "; ещё ${queue.recalcOnly} — только перерасчёт (группы пн–пт)" else ""
    // Order matters: lessons wins over recalcOnly, and the last branch covers the case where both
    // are zero.
    val title = when {
        queue.lessons > 0 -> "В очереди $certs — примерно ${lessons(queue.lessons)}$recalc"
        queue.recalcOnly > 0 -> "В очереди $certs — тренировок к восстановлению нет$recalc"
        else -> "В очереди $certs — прошедших тренировок в них пока нет"
    }
    // The sentence about returned lessons appears only when lessons > 0. The second sentence
    // depends on whether this screen can open the queue or sends the admin to the inbox.
    val sub = (if (queue.lessons > 0) "Столько пропущенных тренировок вернётся, если справки принять. " else "") +
        if (onOpen != null) "По каждой решают: принять, пересчитать или отклонить."
        else "Разбирают их во «Входящих»."
    InboxRow(
        RowStatus.Wait, title, sub,
        actions = onOpen?.let { open -> { PoolButton("Разобрать", open, compact = true) } },
    )
}

// Summary tiles for issued, worked-off, waiting, burned, recalculated and
// booked counts, plus the line of declined and withdrawn notes.
@Composable
private fun RestorationTiles(total: RestorationRow) {
  Column(
    modifier = Modifier.padding(horizontal = poolScreenPadding).padding(top = 10.dp),
  ) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
      // With a known kid count, the label is a plural phrase; with zero kids it falls back to the
      // per-certificate wording.
      val kidsLabel = if (total.kids > 0) plural(total.kids, "ребёнку", "детям", "детям") else "по справкам"
      Stat("Выдано", total.shownIssued.toString(), kidsLabel, Modifier.weight(1f))
      Stat("Отработано", total.workedOff.toString(), "были на тренировке", Modifier.weight(1f))
    }
    Spacer(Modifier.height(18.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
      // A deadline is added only when free > 0 and freeUntil is set. Otherwise the plain
      // not-yet-booked text is used.
      val waitSub = total.takeIf { it.free > 0 }?.freeUntil?.let { "ещё не записались · до ${dayDotMonth(it)}" } ?: "ещё не записались"
      Stat("Ждут", total.free.toString(), waitSub, Modifier.weight(1f))
      Stat("Сгорело", total.shownBurned.toString(), "срок вышел или поздно отменили", Modifier.weight(1f))
    }
    Spacer(Modifier.height(18.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
      Stat("В перерасчёт", total.toRecalc.toString(), "вернули деньгами", Modifier.weight(1f))
      Stat("Записаны", total.booked.toString(), "тренировка впереди", Modifier.weight(1f))
    }
    // Declined and withdrawn counts appear only when above zero. The line is hidden entirely when
    // both are zero.
    val notes = listOfNotNull(
      if (total.declined > 0) "отказались ${total.declined}" else null,
      if (total.withdrawn > 0) "снято ${total.withdrawn}" else null,
    )
    if (notes.isNotEmpty()) {
      // Capitalises only the first note, so "отказались 2 · снято 1" becomes "Отказались 2 · снято
      // 1".
      Text(notes.joinToString(" · ").replaceFirstChar { it.uppercase() },
        color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 12.dp))
    }
  }
}

@Composable
internal fun ListNote(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 6.dp),
        color = neutral700,
        fontSize = 13.sp,
        lineHeight = 17.sp,
    )
}

/**
 * Counters of a restoration row joined with « · »; zero counters other than «отработано» are skipped,
 * «ждут» is highlighted in cyan and «сгорело» in magenta.
 */
private fun countsLine(row: RestorationRow): AnnotatedString = buildAnnotatedString {
    val parts = buildList<Pair<String, SpanStyle?>> {
        // The worked-off count is always the first part, even at zero, so the line is never empty.
        add("отработано ${row.workedOff}" to null)
        if (row.booked > 0) add("записаны ${row.booked}" to null)
        if (row.free > 0) {
            val deadline = row.freeUntil?.let { " до ${dayDotMonth(it)}" } ?: ""
            add("ждут ${row.free}$deadline" to SpanStyle(color = cyan700, fontWeight = FontWeight.SemiBold))
        }
        if (row.shownBurned > 0) add("сгорело ${row.shownBurned}" to SpanStyle(color = magenta700))
        if (row.toRecalc > 0) add("в перерасчёт ${row.toRecalc}" to null)
        if (row.declined > 0) add("отказались ${row.declined}" to null)
        if (row.withdrawn > 0) add("снято ${row.withdrawn}" to null)
    }
    // The separator goes before every part except the first. For example, workedOff 0, booked 2
    // and shownBurned 1 gives "отработано 0 · записаны 2 · сгорело 1", with the last part in
    // magenta.
    parts.forEachIndexed { i, (text, style) ->
        if (i > 0) append(" · ")
        if (style == null) append(text) else withStyle(style) { append(text) }
    }
}

/** Row of a single athlete: name, archive tag and a sub-line with sick groups and a deleted sick note mark. */
@Composable
private fun KidRow(row: RestorationRow, onClick: (() -> Unit)?) {
    // The sub-line parts are the sick groups, when there are any, and a deleted-note mark for the
    // "sick_leave_deleted" source. An empty result becomes a null sub below, so no empty line is
    // drawn.
    val where = listOfNotNull(
        row.sickGroups.takeIf { it.isNotEmpty() }?.let { "болел: ${it.joinToString(", ")}" },
        if (row.source == "sick_leave_deleted") "справка удалена" else null,
    ).joinToString(" · ")
    // A null or blank athlete name shows the no-name text.
    val title = row.athleteName?.takeIf { it.isNotBlank() } ?: "Без имени"
    val tag = if (row.archived) "в архиве" else null
    CountsRow(
        title = title,
        tag = tag,
        sub = where.ifBlank { null },
        row = row,
        onClick = onClick,
    )
}

/** Summary row: counters without a tag. */
@Composable
private fun TotalsRow(title: String, sub: String, row: RestorationRow, onClick: (() -> Unit)?) {
    CountsRow(title = title, tag = null, sub = sub, row = row, onClick = onClick)
}

/**
 * Shared row layout. The title takes the remaining width, followed by an optional tag and the
 * issued count on the right; the styled counts line sits below, and the optional sub-line comes
 * last. onClick is handed to poolBlock unchanged.
 */
@Composable
private fun CountsRow(
    title: String,
    tag: String?,
    sub: String?,
    row: RestorationRow,
    onClick: (() -> Unit)?,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .poolBlock(onClick = onClick),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                color = Ink,
            )
            if (tag != null) {
                Text(
                    tag,
                    modifier = Modifier.padding(start = 8.dp, top = 1.dp),
                    fontSize = 12.5.sp,
                    lineHeight = 17.sp,
                    color = Neutral700,
                )
            }
            Spacer(Modifier.width(10.dp))
            Text(
                "выдано ${row.shownIssued}",
                fontSize = 14.sp,
                lineHeight = 19.sp,
                fontWeight = FontWeight.SemiBold,
                color = Ink,
            )
        }
        Text(
            countsLine(row),
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
            color = Neutral700,
            modifier = Modifier.padding(top = 2.dp),
        )
        if (sub != null) {
            Text(sub, fontSize = 13.sp, lineHeight = 17.sp, color = Neutral700)
        }
    }
}

// Accessors for the screen's observed and remembered state holders.
private fun sickRestorationsState(state: State<SickRestorationsState>): SickRestorationsState = state.value

private fun adminState(admin: State<AdminState>): AdminState = admin.value

private fun restorationList(list: MutableState<RestorationList>): RestorationList = list.value

private fun setRestorationList(list: MutableState<RestorationList>, value: RestorationList) {
    list.value = value
}

private fun cardOpened(cardOpened: MutableState<Boolean>): Boolean = cardOpened.value

private fun setCardOpened(cardOpened: MutableState<Boolean>, value: Boolean) {
    cardOpened.value = value
}

private fun queueOpen(queueOpen: MutableState<Boolean>): Boolean = queueOpen.value

private fun setQueueOpen(queueOpen: MutableState<Boolean>, value: Boolean) {
    queueOpen.value = value
}

// Switches the admin queue to all kinds, closes the queue picker and reloads.
private fun onQueueAll(
    viewModel: AdminViewModel,
    model: SickRestorationsViewModel,
    queueOpen: MutableState<Boolean>,
) {
    viewModel.setQueueKind("all")
    setQueueOpen(queueOpen, false)
    model.load()
}

/**
 * Hosts the LazyColumn and passes its own LazyListScope as lazyColumn to the item builder.
 */
@Composable
private fun SickRestorationsList(
    listState: LazyListState,
    data: SickDecisionsResponse?,
    state: State<SickRestorationsState>,
    onBack: () -> Unit,
    model: SickRestorationsViewModel,
    rest: SickRestorations?,
    total: RestorationRow?,
    fromInbox: Boolean,
    viewModel: AdminViewModel,
    queueOpen: MutableState<Boolean>,
    list: MutableState<RestorationList>,
    cardOpened: MutableState<Boolean>,
) {
    LazyColumn(modifier = Modifier.fillMaxWidth(), state = listState) {
        sickRestorationsItems(
            data = data,
            rest = rest,
            total = total,
            onBack = onBack,
            state = state,
            model = model,
            fromInbox = fromInbox,
            viewModel = viewModel,
            queueOpen = queueOpen,
            listState = list,
            cardOpened = cardOpened,
            lazyColumn = this,
        )
    }
}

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
    cardOpened: MutableState<Boolean>,
    lazyColumn: LazyListScope,
) {
    lazyColumn.item { RestorationsHeader(data, onBack, state) }
    lazyColumn.item { PeriodsRow(model, state) }
    // Group picker. It is hidden when there is at most one group and none is selected, but stays
    // visible once a group is chosen, so the choice can be undone.
    lazyColumn.item {
        val groups = state.value.groups
        // Выбор группы нужен, только если групп несколько или группа уже выбрана.
        if (groups.size > 1 || state.value.groupId != null) {
            val names = groups.map { it.name }
            Row(
                Modifier.fillMaxWidth()
                    .padding(horizontal = poolScreenPadding, vertical = 4.dp),
            ) {
                // Options begin with null for all groups. The selection is null both for all
                // groups and for a groupId that is not among the loaded groups. Picking null sends
                // setGroup(null).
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
                                // Inactive groups get the closed suffix after the shortened name.
                                groupShortName(g.name, names) + " (закрыта)"
                            }
                        }
                    },
                    remember(model) { { g: SickGroup? -> model.setGroup(g?.id) } },
                )
            }
        }
    }
    // Placeholders appear only while no data exists: loading takes priority over error. With data
    // present, an error is shown inline further down instead.
    if (data == null && state.value.loading) {
        lazyColumn.item(content = ComposableSingletonsSickRestorationsScreen.loadingItem)
    } else if (data == null && state.value.error != null) {
        lazyColumn.item { RestorationsError(model, state) }
    }
    // Everything below needs the response, its restorations and the total row together. If any is
    // missing, only the header and filters remain.
    if (data != null && rest != null && total != null) {
        // When an error comes with data, it is shown as red text above the content, and the
        // content stays visible.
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
        // The queue line is added only when the response carries a queue.
        data.queue?.let { queue ->
            lazyColumn.sickQueueItem(queue, fromInbox, viewModel, queueOpen)
        }
        lazyColumn.item { RestorationTiles(total) }
        // Выдач нет — вместо списков только пояснения.
        if (total.shownIssued == 0) {
            lazyColumn.item(content = ComposableSingletonsSickRestorationsScreen.noRestorationsItem)
            lazyColumn.item(content = ComposableSingletonsSickRestorationsScreen.noRestorationsSpacerItem)
            // Returning here also leaves out the tab picker, the lists and the final bottom spacer
            // item.
            return
        }
        lazyColumn.item {
            // Tab picker over every RestorationList entry. Unkeyed remember is enough because
            // listState is the same holder for the whole screen.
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
                            remember(viewModel, id) { { openRestorationCard(viewModel, id, cardOpened) } }
                        } else {
                            null
                        },
                    )
                }
            }
            RestorationList.Groups -> {
                // Group totals follow a fixed note item. Tapping a group row filters by that group
                // and returns to Kids.
                lazyColumn.item(content = ComposableSingletonsSickRestorationsScreen.groupsNoteItem)
                lazyColumn.restorationGroupItems(rest, model, state, listState)
            }
            RestorationList.Months -> {
                lazyColumn.item(content = ComposableSingletonsSickRestorationsScreen.monthsNoteItem)
                // The index in the key keeps keys unique even when two rows share a month or have
                // a null one.
                lazyColumn.items(
                    rest.byMonth.size,
                    key = { i -> "m-${rest.byMonth[i].month}-$i" },
                ) { i ->
                    val row = rest.byMonth[i]
                    // The month value m becomes "m-01" so monthTitle receives a first-of-month
                    // date. A blank title falls back to m, and a null month shows the
                    // unknown-month text.
                    val title = row.month?.let { m ->
                        monthTitle("$m-01").replaceFirstChar { it.uppercase() }.ifBlank { m }
                    } ?: "Месяц неизвестен"
                    // Month rows have no click action.
                    TotalsRow(title, plural(row.kids, "ребёнок", "ребёнка", "детей"), row, null)
                }
            }
        }
        // The closing spacer is added only on the full-content path; the no-restorations branch
        // returns earlier with its own spacer item.
        lazyColumn.item(content = ComposableSingletonsSickRestorationsScreen.bottomSpacerItem)
    }
}
