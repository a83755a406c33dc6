/*
 * Renders a read-only grid of one day's pool lane bookings for a coach, driven by a view model
 * state that holds the selected day, a loading flag, an error and the loaded data. The screen asks
 * the view model to load a day on first composition, on pull-to-refresh, on retry and from the day
 * stepper, and chooses between error, loading and grid by whether data is present. Each grid row
 * comes from timeRows(), and each cell calls itemsAt, which uses rowsOf and minutesOf to find the
 * bookings whose time span covers that row. Bookings with a fixed lane fill lane..lane+span-1, and
 * bookings without a lane take the remaining free lanes in list order.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.DayStepper
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.LoadingState
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatDay
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral200
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.cyan100
import ru.pelvovan.app.core.design.cyan200
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.data.remote.PoolLanesItem
import ru.pelvovan.app.ui.admin.sections.TimeRow
import ru.pelvovan.app.ui.admin.sections.timeRows

/** Заголовок экрана расписания чаши. */
const val COACH_LANES_TITLE = "Расписание чаши"

/**
 * Сетка расписания чаши (только чтение): строки — ряды времени, колонки —
 * дорожки. Мои тренировки подсвечены.
 */
@Composable
fun CoachLanesScreen(
    viewModel: CoachLanesViewModel,
    onBack: () -> Unit,
) {
    // Every later read of state.day and state.data comes from this lifecycle-aware snapshot, so
    // the screen recomposes whenever the view model publishes a new state.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so the load runs once when the screen first enters composition and not again
    // on recomposition; later loads come from the stepper, refresh and retry.
    LaunchedEffect(Unit) { viewModel.show(state.day) }

    val data = state.data
    val rows = timeRows()
    // Until data arrives the header still draws four lane columns; once loaded, the column count
    // is data.lanes, for example 1..6 for a six-lane pool.
    val lanes = (1..(data?.lanes ?: 4)).toList()

    // The refresh spinner shows only when a reload runs over data already on screen; the first
    // load has no data and shows LoadingState in the list instead.
    PoolRefreshBox(
        refreshing = state.loading && data != null,
        onRefresh = { viewModel.show(state.day) },
    ) { LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                val dayLabel = formatDay(state.day)
                    .replaceFirstChar { it.uppercase() }
                ScreenHeader(title = COACH_LANES_TITLE, subtitle = dayLabel, onBack = onBack)
                DayStepper(day = state.day, onDay = viewModel::show)
                Spacer(Modifier.height(8.dp))
                // Дни, когда бассейн закрыт.
                data?.closures?.forEach { c ->
                    val span = if (c.period.isNotBlank()) ", ${c.period}" else ""
                    Text(
                        text = "Бассейн закрыт: ${c.title}$span",
                        fontSize = 13.5.sp,
                        lineHeight = 18.sp,
                        color = magenta700,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
                // За горизонтом заведённого календаря сетка пустая — это не
                // значит, что дорожки свободны.
                val horizonTo = data?.horizonTo
                // Dates are compared with their own ordering, so the note appears only for days
                // strictly after the last date the calendar was filled to, not on that date
                // itself.
                if (horizonTo != null && state.day > horizonTo) {
                    Text(
                        text = "Тренировки этого дня ещё не заведены: календарь " +
                            "заводится вперёд до ${formatDate(horizonTo)}.",
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                        color = neutral700,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
            }
        }
        when {
            // The error screen replaces the grid only when nothing has loaded; if a reload fails
            // while older data exists, the data branch below still draws the grid.
            data == null && state.error != null -> item {
                ErrorState(
                    title = "Расписание не загрузилось",
                    text = state.error ?: "",
                    onRetry = { viewModel.show(state.day) },
                )
            }
            data == null -> item { LoadingState() }
            else -> {
                item { LanesHeader(lanes = lanes) }
                // Each row receives the full row list and its index because rowsOf maps a
                // booking's times onto row indices, not onto the row object itself.
                itemsIndexed(rows) { index, row ->
                    LanesRow(row, index, rows, lanes, data.items)
                }
                // Расшифровка шифров тренеров.
                if (data.marks.isNotEmpty()) {
                    item {
                        Column(
                            Modifier
                                .padding(horizontal = poolScreenPadding)
                                .padding(top = 10.dp),
                        ) {
                            Text(
                                text = "Шифры тренеров",
                                fontSize = 13.sp,
                                lineHeight = 17.sp,
                                color = ink,
                                fontWeight = FontWeight.SemiBold,
                            )
                            data.marks.forEach { m ->
                                Text(
                                    text = buildAnnotatedString {
                                        withStyle(SpanStyle(color = ink, fontWeight = FontWeight.SemiBold)) {
                                            append(m.mark)
                                        }
                                        append(" — ${m.name}")
                                    },
                                    fontSize = 13.sp,
                                    lineHeight = 18.sp,
                                    color = neutral700,
                                )
                            }
                        }
                    }
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    } }
}

@Composable
private fun LanesHeader(lanes: List<Int>) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 0.dp).padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // This 54dp gap has the same width as the time label at the start of each LanesRow, so the
        // lane titles sit above their columns.
        Spacer(Modifier.width(54.dp))
        lanes.forEach { lane ->
            Text(
                text = "дор. $lane",
                fontSize = 11.sp,
                lineHeight = 14.sp,
                textAlign = TextAlign.Center,
                color = neutral600,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun LanesRow(row: TimeRow, rowIndex: Int, rows: List<TimeRow>, lanes: List<Int>, items: List<PoolLanesItem>) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = poolScreenPadding)
            // зазор 1dp сверху и снизу, чтобы тайлы не сливались в сплошную сетку
            .padding(vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = row.from,
            fontSize = 12.5.sp,
            lineHeight = 16.sp,
            color = neutral600,
            modifier = Modifier.width(54.dp),
        )
        // itemsAt runs again for every cell, refiltering the whole booking list for each row and
        // lane.
        lanes.forEach { lane ->
            val here = itemsAt(items, rows, rowIndex, lane, lanes)
            // Only the first booking picks whether the tile is empty and which start time is
            // shown; the highlight uses any booking in the cell.
            val it = here.firstOrNull()
            val mine = here.any { it.mine }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .background(
                        when {
                            it == null -> neutral200
                            mine -> cyan200
                            else -> cyan100
                        },
                    )
                    .padding(horizontal = 3.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Не больше двух шифров в клетке; под ними — группа моей
                // тренировки или время начала, если оно не совпадает со строкой.
                if (it != null) Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // When a cell holds three fixed bookings, only the first two marks appear,
                    // joined as in "AB/CD", and a booking with no mark shows "?".
                    Text(
                        text = here.take(2).joinToString("/") { x -> x.coachMark ?: "?" },
                        fontSize = 12.5.sp,
                        lineHeight = 16.sp,
                        color = if (mine) cyan700 else ink,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // The group name of my booking takes priority; if it is missing or blank, the
                    // first booking's start time appears only when it differs from the row label,
                    // such as "10:15" in the "10:00" row.
                    val note = here.firstOrNull { x -> x.mine }?.groupName?.takeIf { it.isNotBlank() }
                        ?: it.startTime.takeIf { t -> t != row.from }
                    if (note != null) {
                        Text(
                            text = note,
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                            color = if (mine) cyan700 else neutral600,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Элементы клетки «строка × дорожка». Тренировка с дорожкой занимает дорожки
 * lane..lane+span-1 во всех своих строках. Тренировки без дорожки по порядку
 * занимают свободные дорожки своей строки.
 */
private fun itemsAt(
    items: List<PoolLanesItem>,
    rows: List<TimeRow>,
    rowIndex: Int,
    lane: Int,
    lanes: List<Int>,
): List<PoolLanesItem> {
    // A booking counts for this row when the index falls inside the range rowsOf computes, so one
    // booking that spans several rows shows up in each of them.
    val inRow = items.filter { rowIndex in rowsOf(rows, it) }
    val fixed = inRow.filter { it.lane != null }
    // Span is raised to at least 1, so a zero or negative span still takes its own lane; every
    // fixed booking covering the lane is returned together, overlaps included.
    val here = fixed.filter { (it.lane!!) <= lane && lane < it.lane + it.span.coerceAtLeast(1) }
    if (here.isNotEmpty()) return here
    // без дорожки — по свободным дорожкам по порядку
    val occupied = fixed.flatMap { f -> (f.lane!!..(f.lane + f.span.coerceAtLeast(1) - 1)) }.toSet()
    val free = lanes.filter { it !in occupied }
    val floating = inRow.filter { it.lane == null }
    // Continuing that example with lanes 1..4, the free list is [1, 4], so lane 1 gets the first
    // laneless booking and lane 4 the second; any third one gets no cell in this row.
    val idx = free.indexOf(lane)
    return if (idx in floating.indices) listOf(floating[idx]) else emptyList()
}

/** Минуты от полуночи из «HH:MM» или «HH:MM:SS»; нечисловые части считаются нулём. */
private fun minutesOf(hhmmss: String): Int {
    // For example, "09:30:00" splits into ["09", "30", "00"] and gives 9*60 + 30 = 570; the
    // seconds part is ignored.
    val p = hhmmss.split(":")
    return (p.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (p.getOrNull(1)?.take(2)?.toIntOrNull() ?: 0)
}

private fun rowsOf(rows: List<TimeRow>, item: PoolLanesItem): IntRange {
    val start = minutesOf(item.startTime)
    // первая строка — последняя, чей старт не позже старта тренировки
    var first = 0
    // Every row whose start is not after the booking's start overwrites first, so with rows in
    // ascending time the last one wins; a booking earlier than all rows stays at index 0.
    rows.forEachIndexed { i, r -> if (start >= r.minutes) first = i }
    // A booking with no kind never spreads to later rows, whatever its end time.
    if (item.kind == null) return first..first // без kind — только своя строка
    // With no end time, the end is taken as 45 minutes after the first row's start, not after the
    // booking's own start.
    val end = item.endTime?.let(::minutesOf) ?: (rows[first].minutes + 45)
    // строка-продолжение — лишь та, чей старт строго раньше конца
    // (кончилась в 11:00 — 11:00-строку не трогает)
    var last = first
    // For example, with rows at 10:00, 10:30 and 11:00, a booking from 10:00 to 11:00 has end 660,
    // so 10:30 (630) is added and 11:00 (660) is not, giving 0..1.
    rows.forEachIndexed { i, r -> if (i > first && r.minutes < end) last = i }
    return first..last
}
