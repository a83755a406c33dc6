package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.SickDecisionsResponse

@Composable
internal fun LazyItemScope.RestorationsHeader(
    data: SickDecisionsResponse?,
    onBack: () -> Unit,
    state: State<SickRestorationsState>,
) {
    Column(modifier = Modifier.padding(horizontal = poolScreenPadding)) {
        // Parts that are null drop out before joining. Period words appear only once data has
        // loaded. The group name appears only when groupId matches a loaded group. So the subtitle
        // is "по больничным" alone, or has up to two more parts joined by " · ".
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

@Composable
internal fun LazyItemScope.PeriodsRow(
    model: SickRestorationsViewModel,
    state: State<SickRestorationsState>,
) {
    // Horizontal scroll lets the segments run past narrow screens instead of being squeezed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = poolScreenPadding, vertical = 4.dp),
    ) {
        // If the current period is not a key in PERIODS, nothing is highlighted. Each option's
        // first value is the period key and its second is the shown label.
        PoolSegment(
            options = PERIODS,
            selected = PERIODS.firstOrNull { it.first == sickRestorationsState(state).period },
            label = { it.second },
            onSelect = { model.setPeriod(it.first) },
        )
    }
}

@Composable
internal fun LazyItemScope.RestorationsError(model: SickRestorationsViewModel, state: State<SickRestorationsState>) {
    // remember(model) keeps one retry reference while the model stays the same.
    ErrorState(
        title = "Восстановления не загрузились",
        message = sickRestorationsState(state).error,
        onRetry = remember(model) { model::retry },
    )
}
