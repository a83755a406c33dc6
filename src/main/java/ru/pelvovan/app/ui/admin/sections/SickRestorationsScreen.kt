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
import ru.pelvovan.app.localPool
import ru.pelvovan.app.ui.admin.AdminCertificatesScreen
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.AthleteCardScreen

private val PERIODS = listOf("year" to "\u0423\u0447\u0435\u0431\u043d\u044b\u0439 \u0433\u043e\u0434", "month" to "\u042d\u0442\u043e\u0442 \u043c\u0435\u0441\u044f\u0446", "prev_month" to "\u041f\u0440\u043e\u0448\u043b\u044b\u0439 \u043c\u0435\u0441\u044f\u0446")

@Composable
fun SickRestorationsScreen(viewModel: AdminViewModel, onBack: () -> Unit, fromInbox: Boolean = false) {
    val pool = localPool.current
    // The factory runs only when no SickRestorationsViewModel exists yet for the current owner, so
    // the first pool.api seen is the one kept.
    val model = androidx.lifecycle.viewmodel.compose.viewModel<SickRestorationsViewModel>(factory = androidx.lifecycle.viewmodel.viewModelFactory {
        androidx.lifecycle.viewmodel.initializer {
            SickRestorationsViewModel(pool.api)
        }
    })
    val state by model.state.collectAsStateWithLifecycle()
    val adminState by viewModel.state.collectAsStateWithLifecycle()
    // Plain remember, so the chosen tab resets to Kids on configuration change.
    val list = remember { mutableStateOf(RestorationList.Kids) }
    val cardOpened = remember { mutableStateOf(false) }
    val queueOpen = remember { mutableStateOf(false) }
    val lazyListState = androidx.compose.foundation.lazy.rememberLazyListState()
    // Keyed on Unit, so open() runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.open() }
    // A card still loading counts as showing, so the flag below is not cleared while it is being
    // fetched.
    val cardShowing = adminState.card != null || adminState.cardLoading
    // Карточка спортсмена скрылась — сбрасываем флаг её открытия.
    LaunchedEffect(cardShowing) {
        if (!cardShowing) cardOpened.value = false
    }
    // The card replaces the whole list only when opened from here; the early return also skips the
    // back handler below.
    if (cardOpened.value && cardShowing) { AthleteCardScreen(viewModel); return }
    if (queueOpen.value) {
        // Leaving the queue reloads the list and refreshes the badge, since decisions there change
        // both counts.
        AdminCertificatesScreen(viewModel) { queueOpen.value = false; model.load(); viewModel.refreshBadge() }
        return
    }
    // Registered only after both early returns, so it is active just while the list itself is
    // shown.
    PoolBackHandler(onBack = onBack)
    val data = state.data
    val restorations = data?.restorations
    val total = restorations?.total
    ru.pelvovan.app.core.design.PoolRefreshBox(
        refreshing = state.loading && data != null,
        onRefresh = remember(model) { { model.load() } },
    ) {
        androidx.compose.foundation.lazy.LazyColumn(state = lazyListState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                ru.pelvovan.app.core.design.PoolScreenHeader(title = "Восстановления", onBack = onBack)
            }
            item { Text("Заявления ментора «Восстановить в бассейн», «Встать на заморозку» и «Не придёт n раз подряд». В этом разделе решаем назначенные вам.", style = MaterialTheme.typography.bodyMedium, color = ru.pelvovan.app.ui.app.PoolSubtitle) }
            item {
                androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // Кнопка очереди заявлений с их числом.
                    val queueCount = (viewModel.state.collectAsStateWithLifecycle().value.stats?.certificatesQueue ?: 0)
                    ru.pelvovan.app.core.design.PoolPrimaryButton(text = if (queueCount > 0) "Заявления · $queueCount" else "Заявления", compact = true, onClick = { queueOpen.value = true }, modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    ru.pelvovan.app.core.design.PoolSecondaryButton(text = "Настроить", compact = true, onClick = { viewModel.openSettings() }, modifier = Modifier.weight(1f))
                    ru.pelvovan.app.ui.admin.TrainingYearBadge(label = data?.trainingYearLabel)
                }
            }
            if (ru.pelvovan.app.util.DemoMode.isDemo) {
                item { ru.pelvovan.app.ui.admin.DemoBadge() }
            }
            item {
                ru.pelvovan.app.core.design.PoolSegmentedControl(
                    options = listOf("Дети" to RestorationList.Kids, "Взрослые" to RestorationList.Adults, "Итоги" to RestorationList.Total),
                    selected = list.value,
                    onSelected = { list.value = it },
                )
            }
            if (state.loading && data == null) { item { Text("Загружаем…", style = MaterialTheme.typography.bodySmall, color = ru.pelvovan.app.ui.app.PoolSubtitle) } }
            state.error?.let { item { ru.pelvovan.app.ui.admin.ErrorBanner(text = it, onRetry = { model.load() }) } }
            if (data != null) {
                when (list.value) {
                    RestorationList.Kids -> Unit
                    RestorationList.Adults -> Unit
                    RestorationList.Total -> item { TotalSection(total) }
                }
            }
            // Action errors have no retry, unlike load errors above.
            state.actionError?.let { item { ru.pelvovan.app.ui.admin.ErrorBanner(it, onRetry = null) } }
        }
    }
}

@Composable
private fun TotalSection(total: RestorationRow?) {
    androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionLabel("Дети и взрослые · $PERIOD_LABEL")
        StatRibbon(listOf(
            "${total?.childWeeks ?: 0}" to "детей · нед.",
            "${total?.adults ?: 0}" to "взрослых",
            "${total?.avgDay ?: 0}" to "сред. в день",
        ))
        // Средняя посещаемость: где ходят чаще — дети или взрослые.
        val kids = total?.childWeeks ?: 0; val adults = total?.adults ?: 0
        // No total, or a load of zero or less, shows a dash instead of a percentage.
        val avg = if (total != null && total.loadPct > 0) "${total.loadPct}%" else "—"
        // A tie between kids and adults takes the accent colour.
        StatCard(label = "Средняя посещаемость", value = avg, note = "где ходят чаще — дети или взрослые", valueColor = if (kids >= adults) displayAccent else displayBright, modifier = Modifier.fillMaxWidth())
    }
}
