package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.ui.admin.AdminViewModel

@Composable
fun PoolScheduleScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val schedule: PoolScheduleViewModel = poolViewModel { PoolScheduleViewModel(it.api) }
    val state by schedule.state.collectAsStateWithLifecycle()
    var cell by remember { mutableStateOf<Cell?>(null) }

    PoolBackHandler(onBack = onBack)

    // Computed once and kept across recompositions.
    val rows = remember { timeRows() }
    val lanes = state.lanes
    // Keyed on the lane count, so 1..lanes is rebuilt only when it changes; zero lanes gives an
    // empty list.
    val lanes1 = remember(lanes) { (1..state.lanes).toList() }
    val day = state.items.filter { it.weekday == state.weekday }
    // Items that have no coach assigned
    val orphans = state.items.filter { it.coachLastName.isNullOrBlank() }

    Box(Modifier.fillMaxSize()) {
        PoolRefreshBox(state.loading, schedule::load) {
            LazyColumn(Modifier.fillMaxWidth()) {
                scheduleListContent(rows, onBack, orphans, schedule, state, lanes1, day, { cell = it }, this)
            }
        }
        // An error wins over a plain message; only one toast text shows at a time.
        PoolToastHost(state.error ?: state.message, schedule::clearMessage)
    }

    // Dismissing clears the selected cell, which closes the dialog.
    cell?.let { c -> CellDialog(c, state, schedule) { cell = null } }
    state.pdf?.let { FileViewer(it, schedule::closePdf) }
}
