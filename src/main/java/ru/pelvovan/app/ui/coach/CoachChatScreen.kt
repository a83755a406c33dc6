/*
 * Renders the coach's chats: a hub with search and recent parent conversations, a staff thread, a
 * list of other coaches with per-coach threads, and an open child chat that overrides all of them.
 * Data and actions come from CoachViewModel's state flow, while the chosen part and the search
 * live in local remembered state. Opening a child chat or a peer goes through the view model, and
 * the screen switches when its state reports it. ChatThread draws every conversation from (mine,
 * text) pairs, so each source maps its messages into that shape.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.ChatCoachRow
import ru.pelvovan.app.data.remote.chatSearch

/** Раздел «Чатов» тренера, с которого открывается экран. */
enum class CoachChatPart { Hub, Support, Coaches, Admin }

/** «Чаты»: родители учеников, коллеги-тренеры и администрация. */
@Composable
fun CoachChatScreen(viewModel: CoachViewModel, onBack: () -> Unit, start: CoachChatPart = CoachChatPart.Hub) {
    val state by viewModel.state.collectAsState()
    // remember has no key, so a later different start argument does not reset the part already
    // chosen.
    var part by remember { mutableStateOf(start) }
    // Из раздела, открытого с хаба, «назад» ведёт на хаб.
    val back = { if (part == start) onBack() else part = CoachChatPart.Hub }
    var query by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<List<ChatCoachRow>?>(null) }
    var searchFailed by remember { mutableStateOf(false) }
    // Поиск по фамилии ребёнка, родителя или группе — после паузы в наборе.
    LaunchedEffect(query) {
        // Each query change cancels the previous effect, so a search still waiting or in flight is
        // dropped, and old results are cleared before the new query runs.
        found = null
        searchFailed = false
        if (query.isNotBlank()) {
            // Typing "Ива" and then "Иван" within 300 ms cancels the first wait, so only one
            // request is sent, for "Иван".
            delay(300)
            // Cancellation is rethrown so a superseded search ends quietly instead of being shown
            // as failed; any other error sets searchFailed and leaves found null, so the list
            // falls back to recent chats.
            found = runCatching { viewModel.api.chatSearch(query.trim()).items }
                .onFailure { if (it is CancellationException) throw it; searchFailed = true }.getOrNull()
        }
    }
    // An open child chat takes the whole screen whatever the part; return skips the rest, and back
    // closes the chat through the view model instead of changing part.
    state.chatOpen?.let {
        CoachChildChat(viewModel, onBack = viewModel::closeChat)
        return
    }
    when (part) {
        CoachChatPart.Admin -> {
            // Keyed on Unit, openStaff runs once each time the Admin part enters composition, not
            // on every recomposition.
            LaunchedEffect(Unit) { viewModel.openStaff() }
            // Here a message is mine when it is not fromStaff, the opposite of the child chat
            // mapping.
            ChatThread("Администрация", state.staffMessages.map { !it.fromStaff to it.body }, state.staffLoading,
                state.staffError, state.staffSending, state.staffSent, back, viewModel::sendStaff)
        }
        CoachChatPart.Coaches -> {
            val peer = state.peerOpen
            // An open peer replaces the coaches list; its back clears the peer through
            // openPeer(null) instead of leaving the part.
            if (peer != null) {
                ChatThread(peer.name, state.peerMessages.map { it.mine to it.body }, state.peerLoading, state.peerError,
                    state.peerSending, state.peerSent, { viewModel.openPeer(null) }, viewModel::sendPeer)
                return
            }
            // Because the early return keeps this effect out of composition while a peer is open,
            // loadPeers runs again on returning to the list.
            LaunchedEffect(Unit) { viewModel.loadPeers() }
            LazyColumn(Modifier.fillMaxSize()) {
                item { Column(Modifier.padding(horizontal = poolScreenPadding)) { ScreenHeader(title = "Тренеры", onBack = back) } }
                item(content = ComposableSingletonsCoachChatScreen.writeToCoachKicker)
                item(content = ComposableSingletonsCoachChatScreen.privateChatNote)
                // The loading placeholder shows only while no peers are known; a reload with peers
                // already listed shows none.
                if (state.peersLoading && state.peers.isEmpty()) item(content = ComposableSingletonsCoachChatScreen.coachesLoading)
                else if (state.peers.isEmpty()) item(content = ComposableSingletonsCoachChatScreen.noOtherCoachesEmptyState)
                // coachId must be unique within peers, since LazyColumn needs distinct keys; any
                // unread count highlights the row.
                items(state.peers, key = { it.coachId }) { row ->
                    ChatRow(row.name, null, row.unread > 0) { viewModel.openPeer(row) }
                }
                item(content = ComposableSingletonsCoachChatScreen.coachesBottomSpacer)
            }
        }
        else -> LazyColumn(Modifier.fillMaxSize()) {
            item {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    ScreenHeader(title = "Чаты", onBack = back)
                    Row {
                        // The unread count is appended only when positive, for example
                        // "Администрация · 3".
                        PoolButton("Администрация" + if (state.staffUnread > 0) " · ${state.staffUnread}" else "",
                            { part = CoachChatPart.Admin }, PoolButtonVariant.Secondary)
                        PoolButton("Тренеры" + if (state.coachesUnread > 0) " · ${state.coachesUnread}" else "",
                            { part = CoachChatPart.Coaches }, PoolButtonVariant.Secondary)
                    }
                    PoolField(value = query, onValueChange = { query = it }, label = "Поиск")
                    if (searchFailed) Text("Поиск не удался", color = magenta700, fontSize = 13.5.sp)
                }
            }
            // Найденные поиском вместо недавних разговоров.
            val chats = found ?: state.chats
            // Waiting chats get their own block above the recent ones; with chats A (waiting), B
            // and C, A shows under the awaiting header and B, C under recent, each row once.
            val waiting = chats.filter { it.waiting }
            if (waiting.isNotEmpty()) {
                item(content = ComposableSingletonsCoachChatScreen.awaitingReplyKicker)
                // Waiting keys get a "w" prefix so they cannot clash with the bare ids used as
                // keys in the recent block.
                items(waiting, key = { "w" + it.id }) { row ->
                    ChatRow(row.name, row.lastText, true) {
                        // A row without athleteId or athleteName opens with its own id and name.
                        viewModel.openChatWith(row.athleteId ?: row.id, row.athleteName ?: row.name, null, null, null)
                    }
                }
                item(content = ComposableSingletonsCoachChatScreen.awaitingReplySpacer)
            }
            item(content = ComposableSingletonsCoachChatScreen.recentConversationsKicker)
            // found is non-null only after a search returns, so an empty result shows the
            // no-results state rather than the no-students one.
            if (state.refreshingChats && chats.isEmpty()) item(content = ComposableSingletonsCoachChatScreen.studentsLoading)
            else if (chats.isEmpty()) item(content = if (found != null) ComposableSingletonsCoachChatScreen.noSearchResultsEmptyState
                else ComposableSingletonsCoachChatScreen.noStudentsEmptyState)
            // If every chat is waiting, this block is empty and shows no placeholder, because the
            // empty checks above look at all chats.
            items(chats.filter { !it.waiting }, key = { it.id }) { row ->
                ChatRow(row.name, row.lastText, false) {
                    viewModel.openChatWith(row.athleteId ?: row.id, row.athleteName ?: row.name, null, null, null)
                }
            }
            item(content = ComposableSingletonsCoachChatScreen.recentConversationsSpacer)
        }
    }
}

/** Переписка с родителем открытого в [CoachState.chatOpen] ребёнка. */
@Composable
fun CoachChildChat(viewModel: CoachViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    // Draws nothing when no chat is open.
    val row = state.chatOpen ?: return
    // A message from staff counts as mine here, so it aligns to the end.
    ChatThread(row.name,
        state.chatMessages.map { it.fromStaff to it.body }, state.chatLoading, state.chatError,
        state.chatSending, state.chatSent, onBack, viewModel::sendChat)
}

@Composable
private fun ChatRow(title: String, text: String?, waiting: Boolean, onClick: () -> Unit) {
    // The whole row is clickable; a waiting row's title is magenta700, and the last text is capped
    // at two lines and left out when null.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = poolScreenPadding, vertical = 10.dp)) {
        Text(title, color = if (waiting) magenta700 else ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
        text?.let { Text(it, color = neutral700, fontSize = 13.5.sp, maxLines = 2) }
    }
}

/** Лента сообщений (мои — справа) и поле ответа. */
@Composable
private fun ChatThread(
    title: String,
    lines: List<Pair<Boolean, String>>,
    loading: Boolean,
    error: String?,
    sending: Boolean,
    sent: Boolean,
    onBack: () -> Unit,
    onSend: (String) -> Unit,
) {
    // The draft has no key, so it lives only while this thread stays composed.
    var text by remember { mutableStateOf("") }
    // Отправленное уходит из поля.
    LaunchedEffect(sent) { if (sent) text = "" }
    LazyColumn(Modifier.fillMaxSize()) {
        item { Column(Modifier.padding(horizontal = poolScreenPadding)) { ScreenHeader(title = title, onBack = onBack) } }
        // The loader shows only before any message exists; later reloads keep the current lines
        // visible.
        if (loading && lines.isEmpty()) item(content = ComposableSingletonsCoachChatScreen.chatLoading)
        // mine aligns a message to the end, any other to the start.
        items(lines) { (mine, body) ->
            Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 4.dp),
                horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                Text(body, color = ink, fontSize = 14.5.sp, lineHeight = 19.sp)
            }
        }
        item(content = ComposableSingletonsCoachChatScreen.chatSpacer)
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                error?.let { Text(it, color = magenta700, fontSize = 13.5.sp) }
                PoolField(value = text, onValueChange = { text = it }, label = "Сообщение", singleLine = false)
                // Sending is blocked while a send runs or the draft is blank; the text goes out
                // untrimmed, and the field clears only when sent turns true, so a failed send
                // keeps the draft.
                PoolButton(if (sending) "Отправляем…" else "Отправить", { onSend(text) }, enabled = !sending && text.isNotBlank())
            }
        }
    }
}
