/*
 * Renders group chats as one lazy list that shows either the group list or one group's message
 * feed, depending on whether the view model has an open group id. All data comes from the
 * GroupChatViewModel state. The screen keeps only the draft text locally and clears it when the
 * model reports a send. Back first closes an open group, then leaves the screen. For writers,
 * delete buttons and a compose block at the end of the list are added in both modes.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding

/**
 * Чаты групп: список и лента открытой группы. [writer] (сотрудник) пишет в открытую группу,
 * со списка — во все группы разом, и удаляет сообщения; родитель только читает.
 */
@Composable
fun GroupChatScreen(vm: GroupChatViewModel, onBack: () -> Unit, writer: Boolean = false) {
    val state by vm.state.collectAsStateWithLifecycle()
    var text by remember { mutableStateOf("") }
    val open = state.openId
    // While a group is open, back closes it instead of leaving. The same handler serves the header
    // arrow and the system back.
    val back = if (open != null) vm::close else onBack
    LaunchedEffect(Unit) { vm.loadGroups() }
    // sent works as a one-shot flag: the draft is cleared and sentSeen is called, so a later true
    // value can retrigger this effect.
    LaunchedEffect(state.sent) { if (state.sent) { text = ""; vm.sentSeen() } }
    // This effect is keyed on sentCount, so the draft clears each time the count changes to a
    // non-null value. A broadcast reporting the same count as the previous one does not retrigger
    // it.
    LaunchedEffect(state.sentCount) { if (state.sentCount != null) text = "" }
    PoolBackHandler(onBack = back)
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                ScreenHeader(if (open == null) "Чаты групп" else state.openGroup?.groupName ?: "Чат группы", onBack = back)
            }
        }
        if (open == null) {
            when {
                // The checks run in order: loading wins over error, and error over empty. The
                // group rows below are still emitted after whichever status item shows.
                !state.groupsLoaded -> item { Loading() }
                state.groupsError != null -> item { ErrorState("Чаты групп не загрузились", state.groupsError, vm::loadGroups) }
                state.groups.isEmpty() -> item { EmptyState("Чатов групп нет", "Чат появится у группы, где есть дети.") }
            }
            items(state.groups, key = { it.groupId }) { g ->
                Column(Modifier.fillMaxWidth().poolBlock(onClick = { vm.open(g.groupId) })) {
                    // The unread count is appended only when positive, e.g. "Name · 3".
                    Text(g.groupName + if (g.unread > 0) " · ${g.unread}" else "", color = ink, fontSize = 15.5.sp)
                    // Null parts are dropped, and an empty kids list becomes null. If nothing
                    // remains, no second line is shown.
                    listOfNotNull(g.label, g.coachName, g.kids.joinToString().ifBlank { null }, g.lastBody)
                        .joinToString(" · ").ifBlank { null }?.let { Text(it, color = neutral700, fontSize = 13.sp, maxLines = 2) }
                }
            }
            state.sentCount?.let { item { Text("Ушло в чаты групп: $it", color = neutral700, fontSize = 13.sp, modifier = Modifier.padding(horizontal = poolScreenPadding)) } }
        } else {
            // The spinner shows only while no messages are present. A reload with messages already
            // loaded keeps the old list visible.
            if (state.loading && state.messages.isEmpty()) item { Loading() }
            else if (state.messages.isEmpty()) item { EmptyState("Сообщений пока нет", null) }
            state.feedError?.let { item { Text(it, color = magenta700, modifier = Modifier.padding(horizontal = poolScreenPadding)) } }
            items(state.messages, key = { it.id }) { m ->
                Column(Modifier.fillMaxWidth().poolBlock()) {
                    Text(m.body, color = ink, fontSize = 15.sp, lineHeight = 20.sp)
                    // The footer joins the author and the formatted time. A blank createdAt is
                    // omitted rather than formatted.
                    Text(listOfNotNull(m.author, m.createdAt.ifBlank { null }?.let(::formatDayTime)).joinToString(" · "), color = neutral700, fontSize = 12.sp)
                    if (writer) PoolButton("Удалить", { vm.remove(m.id) }, PoolButtonVariant.Ghost, compact = true)
                }
            }
        }
        if (writer) item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                state.error?.let { Text(it, color = magenta700, fontSize = 13.5.sp) }
                PoolField(value = text, onValueChange = { text = it }, label = if (open == null) "Сообщение всем группам" else "Сообщение", singleLine = false)
                // From the list the draft goes to all groups, and inside a group only to that
                // group. The button stays disabled while sending or for blank text.
                PoolButton(if (state.sending) "Отправляем…" else "Отправить", { if (open == null) vm.sendToAll(text) else vm.send(text) },
                    enabled = !state.sending && text.isNotBlank())
            }
        }
    }
}
