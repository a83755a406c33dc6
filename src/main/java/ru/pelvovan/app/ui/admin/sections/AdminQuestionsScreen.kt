/*
 * Renders the admin chat section, where a four-way segment picks a tab: family questions, coaches,
 * a shared team room or group chats. Tabs 0 and 1 and the conversation view all read one
 * QuestionsViewModel state. Opening a row stores a QuestionsThread in state.open, and while it is
 * set the whole screen becomes the conversation. vm.close clears it and brings the list back. Tabs
 * 2 and 3 hand off to TeamRoomScreen and GroupChatScreen with their own view models. Family search
 * is split into families that already have a conversation and families that have none.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.common.GroupChatScreen
import ru.pelvovan.app.ui.common.GroupChatViewModel
import ru.pelvovan.app.ui.common.TeamRoomScreen
import ru.pelvovan.app.ui.common.TeamRoomViewModel

/** «Чаты»: вопросы семей (0), тренеры (1), общий чат (2) и чаты групп (3). */
@Composable
fun AdminQuestionsScreen(viewModel: AdminViewModel, onBack: () -> Unit, startTab: Int = 0) {
    val vm: QuestionsViewModel = poolViewModel { QuestionsViewModel(it.api) }
    val state by vm.state.collectAsStateWithLifecycle()
    // The tab is remembered before the early return below, so it stays in composition while a
    // thread is open and the same tab shows again after closing. Later changes to startTab are
    // ignored once it is remembered.
    var tab by remember { mutableIntStateOf(startTab) }
    val open = state.open
    // An open thread replaces the list entirely; its own back handler calls vm.close instead of
    // onBack.
    if (open != null) {
        QuestionsThreadScreen(open, state, vm)
        return
    }
    // Registered only for the list view; the thread view registers vm::close instead.
    PoolBackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader("Чаты", onBack = onBack)
            PoolSegment(listOf("Клиенты", "Тренеры", "Общий", "Группы"), tab, { tab = it })
        }
        Box(Modifier.weight(1f)) {
            // Tab 2 is the team room and tab 3 is group chats; 0, 1 and any other value fall to
            // the lazy list.
            when (tab) {
                2 -> {
                    val team = poolViewModel { TeamRoomViewModel(it.api) }
                    val room by team.room.collectAsState()
                    // Keyed on Unit, so the room reloads each time tab 2 enters composition,
                    // including after switching away and back.
                    LaunchedEffect(Unit) { team.load() }
                    TeamRoomScreen(room, "", onBack, team::load, team::send, team::sentSeen, team::clear)
                }
                3 -> GroupChatScreen(poolViewModel { GroupChatViewModel(it.api) }, onBack, writer = true)
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Tab 1 shows coaches, and every other value reaching this branch shows
                    // families; the spacer item follows either list.
                    if (tab == 1) coaches(state, vm) else families(state, vm)
                    item(content = AdminQuestionsScreenComposableSingletons.topSpacerItem)
                }
            }
        }
    }
}

/**
 * Emits a search field, then either search results (non-blank query) or the full list of family
 * conversations.
 */
private fun LazyListScope.families(state: QuestionsState, vm: QuestionsViewModel) {
    item { Column(Modifier.padding(horizontal = poolScreenPadding)) { PoolField(state.query, vm::search, "Найти семью") } }
    val found = state.found
    if (state.query.isNotBlank()) {
        // found is null until search results arrive, so a loading item is shown and nothing else.
        if (found == null) { item(content = AdminQuestionsScreenComposableSingletons.familySearchLoadingItem); return }
        // Splits results into talks (existing conversations whose clientId is among the found ids)
        // and silent (found families with no conversation). Example: found ids {5, 7} and
        // conversations for 5 and 9 give talks=[5] and silent=[7].
        val ids = found.map { it.id }.toSet()
        val talks = state.clients.filter { it.clientId in ids }
        val silent = found.filter { f -> talks.none { it.clientId == f.id } }
        if (talks.isEmpty() && silent.isEmpty()) item(content = AdminQuestionsScreenComposableSingletons.familySearchEmptyItem)
        if (talks.isNotEmpty()) item(content = AdminQuestionsScreenComposableSingletons.conversationKickerItem)
        // Keys get "t" and "f" prefixes, so the two sections of search results stay distinct in
        // the LazyColumn.
        items(talks, key = { "t" + it.clientId }) { ThreadRow(it.name, it.lastText, it.waiting) { vm.open(QuestionsThread(it.clientId, it.name, false)) } }
        if (silent.isNotEmpty()) item(content = AdminQuestionsScreenComposableSingletons.notWrittenKickerItem)
        items(silent, key = { "f" + it.id }) { f ->
            val name = listOfNotNull(f.lastName, f.firstName).joinToString(" ").ifBlank { f.phone }
            // The title is last name then first name, falling back to the phone when both are
            // missing. The subtitle joins athlete names and becomes null when there are none, so
            // ThreadRow draws no second line.
            ThreadRow(name, f.athletes.orEmpty().joinToString { it.name }.ifBlank { null }, false) { vm.open(QuestionsThread(f.id, name, false)) }
        }
        // Returning here keeps the full conversation list from being appended under the search
        // results.
        return
    }
    when {
        // Loading takes precedence over the empty placeholder. The conversation items below are
        // emitted in either case.
        state.clientsLoading -> item(content = AdminQuestionsScreenComposableSingletons.questionsLoadingItem)
        state.clients.isEmpty() -> item(content = AdminQuestionsScreenComposableSingletons.noQuestionsItem)
    }
    // When there are children, the title becomes name plus " · " plus the children joined with ",
    // ", e.g. "Name · A, B"; with no children it is just the name.
    items(state.clients, key = { it.clientId }) { c ->
        ThreadRow(c.name + c.children.joinToString(prefix = " · ").takeIf { c.children.isNotEmpty() }.orEmpty(), c.lastText, c.waiting) {
            vm.open(QuestionsThread(c.clientId, c.name, false))
        }
    }
}

/**
 * Coaches have a loading item but no empty placeholder. An unread count above zero is appended as
 * " · 3" and highlights the row.
 */
private fun LazyListScope.coaches(state: QuestionsState, vm: QuestionsViewModel) {
    if (state.coachesLoading) item(content = AdminQuestionsScreenComposableSingletons.listLoadingItem)
    items(state.coaches, key = { it.coachId }) { c ->
        ThreadRow(c.name + if (c.unread > 0) " · ${c.unread}" else "", c.lastText, c.unread > 0) { vm.open(QuestionsThread(c.coachId, c.name, true)) }
    }
}

/**
 * Highlights the title when waiting is true and limits the preview to two lines; a null text omits
 * the preview line.
 */
@Composable
private fun ThreadRow(title: String, text: String?, waiting: Boolean, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().poolBlock(onClick = onClick)) {
        Text(title, color = if (waiting) magenta700 else ink, fontSize = 15.5.sp)
        text?.let { Text(it, color = neutral700, fontSize = 13.5.sp, maxLines = 2) }
    }
}

/** Переписка с семьёй или тренером: лента, ответ, для семьи — передача в техподдержку. */
@Composable
private fun QuestionsThreadScreen(open: QuestionsThread, state: QuestionsState, vm: QuestionsViewModel) {
    var text by remember { mutableStateOf("") }
    var escalating by remember { mutableStateOf(false) }
    // The draft is cleared only after state.sent turns true, so a failed send keeps the text.
    // vm.sentSeen acknowledges the flag so the next successful send can trigger this effect again.
    LaunchedEffect(state.sent) { if (state.sent) { text = ""; vm.sentSeen() } }
    PoolBackHandler(onBack = vm::close)
    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    ScreenHeader(open.name, if (open.coach) "тренер" else "семья", vm::close)
                    // Escalation is offered only for family threads, never for coaches.
                    if (!open.coach) PoolButton("В техподдержку", { escalating = true }, PoolButtonVariant.Ghost, compact = true)
                }
            }
            val loading = if (open.coach) AdminQuestionsScreenComposableSingletons.historyLoadingItem else AdminQuestionsScreenComposableSingletons.messagesLoadingItem
            // The loading item appears only while the feed is empty, so a reload keeps existing
            // messages visible.
            if (state.messagesLoading && state.messages.isEmpty()) item(content = loading)
            item(content = if (open.coach) AdminQuestionsScreenComposableSingletons.historyTopSpacerItem else AdminQuestionsScreenComposableSingletons.messagesTopSpacerItem)
            // Messages with fromStaff set are aligned to the end, and others to the start.
            items(state.messages, key = { it.id }) { m ->
                // Свои (бассейна) — справа.
                Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 4.dp),
                    horizontalAlignment = if (m.fromStaff) Alignment.End else Alignment.Start) {
                    Text(m.body, color = ink, fontSize = 14.5.sp, lineHeight = 19.sp)
                    // Meta line of author and formatted time joined by " · ". A blank createdAt is
                    // dropped before formatting, so only the author shows.
                    Text(listOfNotNull(m.author, m.createdAt.ifBlank { null }?.let(::formatDayTime)).joinToString(" · "), color = neutral700, fontSize = 12.sp)
                }
            }
            item {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    state.error?.let { Text(it, color = magenta700, fontSize = 13.5.sp) }
                    PoolField(value = text, onValueChange = { text = it }, label = "Сообщение", singleLine = false)
                    // Disabled while a send is in flight or when the draft is blank.
                    PoolButton(if (state.sending) "Отправляем…" else "Отправить", { vm.send(text) }, enabled = !state.sending && text.isNotBlank())
                }
            }
        }
        // Shows state.message; clearMessage is called once it has been shown.
        PoolToastHost(message = state.message, onShown = vm::clearMessage)
    }
    if (escalating) {
        PoolDialog("Передать в техподдержку?", { escalating = false }, {
            PoolButton("Отмена", { escalating = false }, PoolButtonVariant.Secondary)
            // The dialog closes immediately after vm.escalate is called, without waiting for a
            // result.
            PoolButton("Передать", { vm.escalate(); escalating = false })
        }, content = AdminQuestionsScreenComposableSingletons.escalateDialogText)
    }
}
