package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding

/**
 * «Клиенты»: поиск по фамилии, телефону или номеру ребёнка; открытая карточка, форма нового клиента
 * и список возможных дублей показываются вместо списка.
 */
@Composable
fun AdminClientsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    var twins by remember { mutableStateOf(false) }
    state.loginPassword?.let { LoginPasswordDialog(it, viewModel::closeLoginPassword) }
    val form = state.form
    when {
        form != null -> return NewClientScreen(viewModel, form)
        state.cardLoading -> return Loading()
        state.card != null -> return AthleteCardScreen(viewModel, state.card!!)
        twins -> return TwinPairsScreen(viewModel) { twins = false }
    }
    PoolBackHandler(onBack = onBack)
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                ScreenHeader("Клиенты", state.clients.size.takeIf { state.clientsLoaded }?.let { "найдено: $it" }, onBack)
                PoolField(
                    state.query,
                    { q -> viewModel.setQuery(q); viewModel.search(q, "any") },
                    placeholder = "Фамилия, телефон или №",
                )
                Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PoolButton("Новый клиент", viewModel::openNewClient, compact = true)
                    PoolButton("Возможные дубли", { twins = true }, PoolButtonVariant.Secondary, compact = true)
                }
                AdminNotes(state, viewModel)
                state.searchError?.let { Text(it, color = magenta700, fontSize = 14.sp) }
            }
        }
        if (state.clientsLoaded && state.clients.isEmpty()) item(content = nothingFoundEmptyStateLambda)
        items(state.clients, key = { it.id }) { row ->
            // Строка — семья: родитель и его дети; карточка открывается по ребёнку.
            Column(Modifier.fillMaxWidth().poolBlock()) {
                Text(clientTitle(row), color = ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
                Text(formatPhone(row.phone), color = neutral700, fontSize = 13.5.sp)
                row.athletes.orEmpty().forEach { kid ->
                    PoolButton(kid.name, { viewModel.openCard(kid.id) }, PoolButtonVariant.Secondary, compact = true)
                }
            }
        }
    }
}

/** Итог последнего действия (сообщение или ошибка) со сбросом по нажатию. */
@Composable
internal fun AdminNotes(state: AdminState, viewModel: AdminViewModel) {
    val note = state.message ?: state.info ?: state.notice ?: state.okMessage ?: state.copyNotice ?: state.snackbar
        ?: state.debugNotice ?: state.toast ?: state.success ?: state.actionMessage ?: state.recountNotice
        ?: state.startDateDoneNote
    val error = state.error ?: state.errorMessage ?: state.actionError ?: state.lastActionError
    if (note == null && error == null) return
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        note?.let { Text(it, color = ink, fontSize = 14.sp) }
        error?.let { Text(it, color = magenta700, fontSize = 14.sp) }
        PoolButton("Понятно", viewModel::clearNotes, PoolButtonVariant.Ghost, compact = true)
    }
}
