package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.poolScreenPadding

/**
 * The lane-grid section of the admin week window as lazy items: a header, then (when open) either a
 * loading or error placeholder, or the day notes, lane headers, one row per time slot, a legend and
 * the list of week changes.
 */
fun LazyListScope.lanesWindow(
    day: String,
    state: PoolWeekState,
    week: PoolWeekViewModel,
    onCell: (WeekCell) -> Unit,
    onOpenDay: (String) -> Unit,
    onOpenSession: (String, String) -> Unit,
) {
    // A null open flag counts as closed.
    val open = state.open == true
    // Focus and error only belong to the day the state was loaded for.
    val focus = state.focus?.takeIf { state.day == day }
    val error = state.error?.takeIf { state.day == day }

    item("lanes-head") {
        LanesHead(day = day, open = open, onToggle = { week.toggleLanes(day) })
    }
    if (!open) return

    // The loaded week is only usable if it covers this day.
    val data = state.week?.takeIf { day >= it.from && day <= it.to }
    if (data == null) {
        item("lanes-wait") {
            if (error == null) {
                Box(Modifier.fillMaxWidth().height(96.dp)) { Loading() }
            } else {
                // Keyed on week so the reload reference stays the same across recompositions.
                LanesError(error, remember(week) { week::reload })
            }
        }
        return
    }

    val rows = timeRows()
    // Clamping keeps the lane list non-empty and bounded: a count of 0 still gives lane 1, and 12
    // gives lanes 1 to 8.
    val lanes = (1..data.lanes.coerceIn(1, 8)).toList()
    val spots = daySpots(data, day)
    // A null day asks for the changes of the whole week instead of this day only.
    val changes = weekChanges(data, if (!state.wholeWeek) day else null)

    item("lanes-notes") {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            DayNotes(data, day)
            error?.let { LanesError(it, remember(week) { week::reload }, padded = false) }
            Spacer(Modifier.height(6.dp))
        }
    }
    item("lanes-lanes") {
        WeekLaneHeader(lanes)
    }
    // Row keys are positional, so they stay stable only while timeRows keeps its order.
    items(rows.size, key = { "lanes-row-$it" }) { index ->
        LaneRow(row = rows[index], lanes = lanes, spots = spots, focus = focus, day = day, onCell = onCell)
    }
    item("lanes-legend") {
        LanesLegend()
    }
    item("lanes-changes") {
        ChangesHead(
            state = state,
            week = data,
            changes = changes,
            onPick = week::setWholeWeek,
            onOpenDay = { onOpenDay(day) },
        )
    }
    items(changes.size, key = { "lanes-change-$it" }) { index ->
        val change = changes[index]
        ChangeRow(
            change,
            state.wholeWeek,
            remember(onOpenSession, change) { { change.session?.let { onOpenSession(change.day, it) } } },
        )
    }
    item("lanes-end") {
        Spacer(Modifier.height(24.dp))
    }
}
