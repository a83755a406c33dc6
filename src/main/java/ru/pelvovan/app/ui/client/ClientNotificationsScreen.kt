/*
 * Shows the client's notification feed from the shared ClientViewModel state. It asks for a load
 * once on entry, then renders a header with two clear actions, any error or notice, and one card
 * per notification. A card's open button asks the view model to open its attachment. The resulting
 * state.viewing is drawn as a FileViewer over the list until closeFile clears it.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding

/** Уведомления клиента: всё, что сказал бассейн; очистить прочитанные или все. */
@Composable
fun ClientNotificationsScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // state change.
    LaunchedEffect(Unit) { viewModel.loadNotifications() }
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                ScreenHeader("Уведомления", onBack = onBack)
                // The clear buttons appear only when there is something to clear. The button for
                // read ones passes false; the delete-all button passes true.
                if (state.notifications.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        PoolButton(text = "Убрать прочитанные", onClick = { viewModel.clearNotifications(false) }, variant = PoolButtonVariant.Secondary, compact = true)
                        PoolButton(text = "Удалить все", onClick = { viewModel.clearNotifications(true) }, variant = PoolButtonVariant.Ghost, compact = true)
                    }
                }
            }
        }
        item { ScreenError(state.error) }
        state.notice?.let { n -> item { Column(Modifier.padding(horizontal = poolScreenPadding)) { NoteText(n, ink) } } }
        if (state.notifications.isEmpty()) item(content = notificationsEmptyItem)
        state.notifications.forEach { n ->
            item(key = "n-${n.id}") {
                // The body line is skipped when null or blank. The open button prefers
                // qrAttachmentId, falls back to attachmentId, and is absent when both are null.
                Column(Modifier.fillMaxWidth().poolBlock()) {
                    // Unread titles (readAt is null) are semi-bold and read ones are normal
                    // weight, which is the only read marker on the card.
                    Text(n.title, color = ink, fontSize = 15.sp, fontWeight = if (n.readAt == null) FontWeight.SemiBold else FontWeight.Normal)
                    n.body?.takeIf { it.isNotBlank() }?.let { NoteText(it) }
                    NoteText(shortDayTime(n.createdAt))
                    (n.qrAttachmentId ?: n.attachmentId)?.let { id ->
                        PoolButton(text = "Открыть", onClick = { viewModel.openFile(id, n.title) }, variant = PoolButtonVariant.Ghost, compact = true)
                    }
                }
            }
        }
        item(content = notificationsSpacerItem)
    }
    // Drawn after the list so the viewer sits on top of it. It stays until closeFile resets
    // state.viewing.
    state.viewing?.let { FileViewer(it, viewModel::closeFile) }
}
