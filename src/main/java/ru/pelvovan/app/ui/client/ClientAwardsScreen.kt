package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolRefreshBox

@Composable
fun ClientAwardsScreen(viewModel: ClientViewModel, onBack: (() -> Unit)? = null) {
    val stateDelegate = viewModel.state.collectAsStateWithLifecycle()
    val state by stateDelegate
    val awards = state.awards
    val selected = state.selected
    // Перезагружаем успехи при смене выбранного атлета.
    LaunchedEffect(selected?.id) { viewModel.loadAwards() }
    // The full-screen loader appears only before any athletes arrive; later reloads show through
    // the refresh indicator instead.
    if (state.loading && state.athletes.isEmpty()) { Loading(); return }
    // Awards already shown stay visible while they reload or if a reload fails; the loader and
    // error only replace an empty screen.
    if (state.awardsLoading && awards == null) { Loading(); return }
    if (state.awardsFailed && awards == null) {
        ErrorState("Успехи не загрузились", "Проверьте интернет и попробуйте ещё раз.", viewModel::loadAwards)
        return
    }
    // Все счётчики нулевые → пустое состояние вместо нулевых плашек.
    val empty = awards != null && awards.medals == 0 && awards.symbols == 0 &&
        awards.cups == 0 && awards.trophies == 0
    // Null awards count as having no symbols.
    val hasSymbols = (awards?.symbols ?: 0) > 0
    // Pull-to-refresh reloads both the athlete state and the awards.
    PoolRefreshBox(refreshing = state.loading, onRefresh = { viewModel.refresh(); viewModel.loadAwards() }) { LazyColumn(Modifier.fillMaxWidth()) {
        awardsListContent(empty, awards, hasSymbols, onBack, stateDelegate, this)
    } }
}

@Composable
private fun AwardsHeroCaption(selected: ClientAthlete?) {
    Text(
        when {
            selected == null -> "Все атлеты"
            // The class code is appended only when present.
            selected.classCode != null -> "${selected.fullName} · ${selected.classCode}"
            else -> selected.fullName
        },
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.85f),
    )
}

@Composable
private fun AwardCard(emoji: String, title: String, caption: String, recent: List<ClientAward>, onShowAll: (() -> Unit)?) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text(emoji, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.semantics(mergeDescendants = true) {})
            Text(title, style = MaterialTheme.typography.titleSmall)
            if (caption.isNotBlank()) Text(caption, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (recent.isNotEmpty()) {
                // At most three recent awards are listed; with five, three lines show plus the
                // button.
                val head = recent.take(3)
                Spacer(Modifier.height(8.dp))
                head.forEach {
                    Text(
                        "• ${formatYmdRu(it.date)} · ${it.title}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The button appears only when a handler exists and some awards are hidden.
                if (onShowAll != null && recent.size > head.size) {
                    TextButton(onClick = onShowAll, contentPadding = PaddingValues(0.dp)) { Text("Показать все") }
                }
            }
        }
    }
}
