/*
 * Renders the admin summary as one lazy list driven by AdminViewModel.state: a header, then either
 * a loading or error placeholder, or the counters block followed by optional sections for the
 * all-clear message, group filling and decisions made during this visit. Athletes, groups, today's
 * sessions and unpaid come from state.summary. The request, certificate, returned and missing
 * counts are sizes of lists held in the same state, and SummaryLine draws every counter row,
 * including the per-group rows.
 */
package ru.pelvovan.app.ui.admin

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding

/** «Сводка»: счётчики бассейна, что ждёт решения, наполняемость групп и решённое в этом заходе. */
@Composable
fun AdminSummaryScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    // Collecting the view model's state makes the list rebuild on every state change, so the
    // counts follow each refresh or decision.
    val state by viewModel.state.collectAsState()
    PoolBackHandler(onBack = onBack)
    LazyColumn(Modifier.fillMaxWidth()) {
        item { ScreenHeader("Сводка", state.me?.fullName, onBack) }
        val error = state.error
        // Without a summary, only the header and one placeholder are emitted: the error view with
        // retry when an error is set, otherwise the loading view. The early return stops later
        // sections, so the !! below never sees null.
        if (state.summary == null) {
            item { if (error != null) ErrorState("Не удалось загрузить", error, viewModel::refresh) else loadingLambda() }
            return@LazyColumn
        }
        val s = state.summary!!
        item {
            Column(Modifier.fillMaxWidth().poolBlock()) {
                SummaryLine("Ученики", s.athletes)
                SummaryLine("Группы", s.groups)
                SummaryLine("Тренировок сегодня", s.todaySessions)
                // alarm only turns the number magenta when it is above zero, so a zero count stays
                // in the normal ink colour.
                SummaryLine("Заявки ждут решения", state.requests.size, alarm = true)
                SummaryLine("Справки на проверке", state.pending.size, alarm = true)
                SummaryLine("Вернули на исправление", state.returned.size)
                SummaryLine("Без справки, анкеты или оплаты", state.missing.size, alarm = true)
                SummaryLine("Не оплатили", s.unpaid, alarm = true)
            }
        }
        // The all-clear item depends only on requests and pending certificates, so it still
        // appears when the missing or unpaid counts are non-zero.
        if (state.requests.isEmpty() && state.pending.isEmpty()) item(content = allDoneEmptyStateLambda)
        // Each group row reads "enrolled из capacity" and alarms once full: capacity 12 with 12
        // enrolled gives «12 из 12» in magenta, while capacity 0 never alarms.
        if (state.groups.isNotEmpty()) {
            item(content = groupFillingHeaderLambda)
            items(state.groups, key = { it.id }) { g ->
                SummaryLine(g.name, g.enrolled, of = g.capacity, alarm = g.capacity > 0 && g.enrolled >= g.capacity)
            }
            item(content = spacerAfterGroupFillingLambda)
        }
        if (state.decidedNow.isNotEmpty()) {
            item(content = recentlyDoneHeaderLambda)
            // Decided rows have no key, so they are tracked by position; ok picks ink, otherwise
            // magenta.
            items(state.decidedNow) { row ->
                Text(
                    "${row.who} · ${row.verb} — ${row.result}",
                    color = if (row.ok) ink else magenta700, fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = poolScreenPadding),
                )
            }
        }
    }
}

/** Строка счётчика: название слева, число (или «n из m») справа. */
@Composable
private fun SummaryLine(title: String, count: Int, of: Int? = null, alarm: Boolean = false) {
    // The title takes all spare width through weight(1f), which pushes the number to the right
    // edge.
    Row(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 3.dp)) {
        Text(title, color = neutral700, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(
            if (of != null) "$count из $of" else "$count",
            color = if (alarm && count > 0) magenta700 else ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}
