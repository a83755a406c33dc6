package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.ui.common.GroupChatScreen
import ru.pelvovan.app.ui.common.GroupChatViewModel

/** Сообщения: переписка с администратором бассейна, с вложением. */
@Composable
fun ClientMessagesScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var text by remember { mutableStateOf("") }
    var file by remember { mutableStateOf<PickedFile?>(null) }
    val pick = rememberFilePicker { picked -> picked?.let { file = it } }
    var groups by remember { mutableStateOf(false) }
    if (groups) {
        GroupChatScreen(poolViewModel { GroupChatViewModel(it.api) }, { groups = false })
        return
    }
    LaunchedEffect(Unit) { viewModel.openChat() }
    LaunchedEffect(state.askSent) { if (state.askSent) { text = ""; file = null } }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            item { Column(Modifier.padding(horizontal = poolScreenPadding)) { ScreenHeader("Сообщения", "администратор бассейна", onBack)
                PoolButton("Чаты групп", { groups = true }, PoolButtonVariant.Secondary, compact = true)
            } }
            item { ScreenError(state.error) }
            state.chat.forEach { m ->
                item(key = "m-${m.id}") {
                    Column(Modifier.fillMaxWidth().poolBlock()) {
                        Text(m.text, color = if (m.mine) ink else cyan700, fontSize = 15.sp, lineHeight = 20.sp)
                        NoteText((if (m.mine) "вы" else "бассейн") + (m.createdAt?.let { " · ${shortDayTime(it)}" } ?: ""))
                    }
                }
            }
            item(content = ComposableSingletonsClientMessagesScreen.listSpacerItem)
        }
        file?.let { Column(Modifier.padding(horizontal = poolScreenPadding)) { NoteText("Приложено: ${it.name}") } }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconSquare(onClick = pick, enabled = !state.busy, busy = false, icon = ComposableSingletonsClientMessagesScreen.attachFileIcon)
            Column(Modifier.weight(1f)) { PoolField(value = text, onValueChange = { text = it }, label = "Сообщение") }
            PoolButton(text = "Отправить", onClick = { viewModel.ask(text, file) }, enabled = text.isNotBlank() && !state.busy, compact = true)
        }
    }
}
