/*
 * Lists athletes to call back, using an AttentionViewModel of its own and two tabs whose index
 * maps to the server kind «expired» or «gone». A row's «Обзвонили» passes that kind and that one
 * athlete id to vm.handled. The broadcast dialog sends one text to every id in the current tab's
 * list. Errors replace the list only before data arrives; after that they appear in the header,
 * and info messages go through the toast host and are cleared via clearMessage.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.AttentionItem
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.ui.admin.AdminViewModel

/** «На обзвон»: не продлившие абонемент и пропавшие; убрать из списка, написать всем. */
@Composable
fun AdminAttentionScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val vm: AttentionViewModel = poolViewModel { AttentionViewModel(it.api) }
    val state by vm.state.collectAsStateWithLifecycle()
    PoolBackHandler(onBack = onBack)
    // tab and writing use plain remember, so they reset when the screen leaves composition.
    var tab by remember { mutableStateOf(0) }
    var writing by remember { mutableStateOf(false) }
    // Any tab other than 0 maps to «gone»; the same kind is passed to handled for rows of this
    // tab.
    val kind = if (tab == 0) "expired" else "gone"
    // Without loaded data the list is empty, which also hides the «Написать всем» button.
    val list = state.data?.let { if (tab == 0) it.expired else it.gone }.orEmpty()

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize()) {
            item("head") {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    ScreenHeader("На обзвон", onBack = onBack)
                    PoolSegment(listOf("Не продлили", "Пропали"), tab, { tab = it })
                    if (list.isNotEmpty()) {
                        PoolButton("Написать всем · ${list.size}", { writing = true }, PoolButtonVariant.Secondary)
                    }
                    // A failed «Обзвонили» or broadcast over a loaded list shows here.
                    if (state.data != null) SettingsError(state.error)
                }
            }
            when {
                // Branch order matters: an error with no data wins, then loading, then the tab's
                // own empty message, and only then the rows keyed by athleteId.
                state.data == null && state.error != null -> item("error") {
                    ErrorState(title = "Не удалось загрузить список", text = state.error, onRetry = vm::refresh)
                }
                state.data == null -> item("loading", content = `ComposableSingletons$AdminAttentionScreenKt`.loadingItem)
                list.isEmpty() && tab == 0 -> item("none", content = `ComposableSingletons$AdminAttentionScreenKt`.emptyExpiredItem)
                list.isEmpty() -> item("none", content = `ComposableSingletons$AdminAttentionScreenKt`.emptyGoneItem)
                else -> items(list, key = { it.athleteId }) { row -> AttentionRow(row) { vm.handled(kind, listOf(row.athleteId)) } }
            }
            item("end", content = `ComposableSingletons$AdminAttentionScreenKt`.bottomSpacerItem)
        }
        PoolToastHost(message = state.info, onShown = vm::clearMessage)
    }

    // The draft is remembered inside this branch, so it starts empty on every opening. «Отправить»
    // takes the ids of the list shown at tap time and closes at once, without waiting for the
    // result.
    if (writing) {
        var text by remember { mutableStateOf("") }
        PoolDialog("Написать всем в списке", { writing = false }, {
            PoolButton("Отмена", { writing = false }, PoolButtonVariant.Secondary)
            PoolButton("Отправить", { vm.broadcast(list.map { it.athleteId }, text); writing = false }, enabled = text.isNotBlank())
        }) {
            PoolField(text, { text = it }, "Сообщение", modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * The second line joins only the non-null group, phone and note with « · »: group «Дельфины», no
 * phone and note «3 недели» give «Дельфины · 3 недели».
 */
@Composable
private fun AttentionRow(row: AttentionItem, onHandled: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 8.dp)) {
        Text(row.name, fontSize = 16.sp)
        Text(listOfNotNull(row.groupName, row.phone, row.note).joinToString(" · "), color = neutral700, fontSize = 13.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PoolButton("Обзвонили", onHandled, PoolButtonVariant.Ghost)
        }
    }
}
