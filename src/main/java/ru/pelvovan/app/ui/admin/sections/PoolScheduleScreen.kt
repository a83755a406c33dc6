/*
 * Shows the pool timetable for one weekday at a time as a grid of 45-minute rows by lanes, and
 * lets an admin tap a cell to place a group there, remove a training or assign a coach.
 * PoolScheduleScreen collects PoolScheduleViewModel state, keeps the selected weekday's items, and
 * hands them to scheduleContent, which builds the lazy list of header, load status, lane header
 * and one GridRow per time row. Each GridRow asks itemsAt which items fall into each lane: rowOf
 * and rowsOf map start and end times to row indexes through minutesOf. CellBox then draws the
 * cell. The tapped cell is stored in one MutableState that the grid rows write and the dialog
 * clears. The dialog's own query, choice, sharing and removal state lives in the outer CellDialog
 * and is passed to its body overload. Every change to the data goes through view-model calls such
 * as putGroup, removeSlot, assignCoach, openPdf and load.
 */
package ru.pelvovan.app.ui.admin.sections

import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import ru.pelvovan.app.core.design.today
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.weekdayShort
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import ru.pelvovan.app.core.design.cyan100
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.fiordRail
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta100
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral200
import ru.pelvovan.app.core.design.neutral400
import ru.pelvovan.app.data.remote.PoolScheduleItem
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.WEEKDAYS
import ru.pelvovan.app.core.design.neutral700
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import java.util.Locale
import ru.pelvovan.app.core.design.containsFolded
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.StaffMember
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_file_text
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag

// ISO weekday number of today's date, falling back to Monday (1) if the date cannot be parsed.
internal fun todayWeekday(): Int = runCatching {
    LocalDate.parse(today()).dayOfWeek.isoDayNumber
}.getOrDefault(1)

/**
 * Root of the schedule screen: the grid lives in a pull-to-refresh lazy list, with toasts above
 * it, and the cell dialog and PDF viewer are composed alongside when their state is non-null.
 */
@Composable
fun PoolScheduleScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val schedule: PoolScheduleViewModel = poolViewModel { PoolScheduleViewModel(it.api) }
    // Kept as a State object as well as the delegated value, so the list builders and rows can
    // read `state.value` at the moment they run or are clicked, not a value captured earlier.
    val stateHolder = schedule.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // Holds the tapped cell; a non-null value opens CellDialog. The raw holder is passed down so
    // grid rows can write it, while `cell` below is the delegated view used to read and clear it.
    val cellHolder = remember { mutableStateOf<Cell?>(null) }
    var cell by cellHolder

    PoolBackHandler(onBack = onBack)

    // timeRows takes no inputs, so the row list is built once for the screen's lifetime.
    val rows = remember { timeRows() }
    val lanes = state.lanes
    // Lane numbers start at 1 and are rebuilt only when the lane count changes, e.g. 4 lanes give
    // [1, 2, 3, 4]. A count of 0 gives an empty list, so rows have no lane cells.
    val lanes1 = remember(lanes) { (1..state.lanes).toList() }
    // Only the selected weekday's items reach the grid, whereas the orphans list below is taken
    // from every loaded item, whatever its weekday.
    val day = state.items.filter { it.weekday == state.weekday }
    // Items that have no coach assigned
    val orphans = state.items.filter { it.coachLastName.isNullOrBlank() }

    Box(Modifier.fillMaxSize()) {
        // Pulling down reruns schedule.load; the list stays in place during a reload because
        // scheduleContent keeps the grid once `loaded` is set.
        PoolRefreshBox(state.loading, schedule::load) {
            LazyColumn(Modifier.fillMaxWidth()) {
                scheduleContent(rows, onBack, orphans, schedule, stateHolder, lanes1, day, cellHolder)
            }
        }
        // An error takes precedence over an ordinary message; dismissing either calls
        // clearMessage.
        PoolToastHost(state.error ?: state.message, schedule::clearMessage)
    }

    // Closing the dialog sets the cell back to null, which removes it from composition and drops
    // its remembered query and selection.
    cell?.let { c -> CellDialog(c, state, schedule) { cell = null } }
    // The PDF viewer is shown whenever the state carries a file, and closePdf is expected to clear
    // it.
    state.pdf?.let { FileViewer(it, schedule::closePdf) }
}

/** Кнопки дней недели; выбранный день — основной кнопкой. */
@Composable
private fun FlowRowScope.scheduleCells(schedule: PoolScheduleViewModel, state: State<PoolScheduleState>) {
    (1..7).forEach { weekday ->
        val on = weekday == state.value.weekday
        // The selected weekday is drawn as Primary. Tapping any day calls showWeekday, and the
        // grid refilters from `state.weekday` on the next recomposition.
        PoolButton(
            weekdayShort(weekday),
            { schedule.showWeekday(weekday) },
            if (on) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
            compact = true,
        )
    }
}

/** Расписание не загрузилось: ошибка и повтор. */
@Composable
private fun scheduleIdle(schedule: PoolScheduleViewModel, state: State<PoolScheduleState>) {
    // A blank error message falls back to the generic hint.
    ErrorState(
        "Не удалось загрузить расписание",
        state.value.error?.takeUnless { it.isBlank() } ?: "Проверьте связь и повторите",
        schedule::load,
    )
}

/** Строка сетки: нажатие на клетку открывает её диалог на выбранный день. */
@Composable
private fun scheduleRow(
    rows: List<TimeRow>,
    lanes: List<Int>,
    day: List<PoolScheduleItem>,
    state: State<PoolScheduleState>,
    cell: MutableState<Cell?>,
    index: Int,
) {
    // The weekday is read from the state at click time, and the Cell also stores the row's start
    // time, the tapped lane and the items that cell displayed, which the dialog later lists and
    // shares.
    GridRow(rows[index], index, rows, lanes, day) { lane, here ->
        cell.value = Cell(state.value.weekday, rows[index].from, lane, here)
    }
}

@Composable
private fun LaneHeader(lanes: List<Int>) {
    // The 54.dp spacer matches the time label width in GridRow, and each label takes weight 1 like
    // each lane cell, so "дор. N" sits above its column.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding).padding(bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(54.dp))
        for (lane in lanes) {
            Text(
                "дор. $lane",
                modifier = Modifier.weight(1f),
                color = neutral600,
                fontSize = 11.sp,
                letterSpacing = 0.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
            )
        }
    }
}

// слоты
private data class SlotKey(val lane: Int, val from: String, val to: String)

/**
 * `from` and `to` are "HH:MM" labels, and `minutes` is the start as minutes since midnight, e.g.
 * 06:30 gives 390; rowOf and rowsOf compare against `minutes`, not the labels.
 */
data class TimeRow(val from: String, val to: String, val minutes: Int)

private val Monospace = FontFamily.Monospace

// ============================================================
// ячейка
// ============================================================
@Composable
private fun CellBox(
    row: TimeRow,
    lane: Int,
    here: List<PoolScheduleItem>,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Only the first item decides the colour: grey for an empty cell, magenta if that item has no
    // coach last name, and cyan otherwise, even when later items lack a coach.
    val fill: Color = when {
        here.isEmpty() -> neutral200
        here.first().coachLastName.isNullOrBlank() -> magenta100
        else -> cyan100
    }
    Box(
        modifier = modifier
            .height(44.dp)
            .background(fill)
            .clickable(onClick = onClick)
            .padding(horizontal = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (here.isNotEmpty()) {
            val first = here.first()
            val noCoach = first.coachLastName.isNullOrBlank()
            // Used as the line height: two stacked names get 13sp lines, a single name 16sp.
            val coachSize = if (here.size > 1) 13 else 16
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = if (here.size > 1) {
                        // At most two marks, each taken from coachMark, then the first letter of
                        // the last name, then "?", and joined as "X/" plus newline "Y". A third or
                        // later item only shows in the "+N" counter below.
                        here.take(2).joinToString("/\n") { it.coachMark ?: it.coachLastName?.take(1) ?: "?" }
                    } else if (noCoach) "?"
                    else first.coachLastName ?: "",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = if (here.size > 1) 11.sp else 12.5.sp,
                    lineHeight = coachSize.sp,
                    textAlign = TextAlign.Center,
                    color = if (noCoach) magenta700 else ink,
                    maxLines = if (here.size > 1) 2 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // rowOf places an item in the last row starting at or before it, so an item
                // starting at 07:00 sits in the 06:30 row and shows "07:00" here.
                if (first.startTime != row.from) {
                    Text(
                        text = first.startTime,
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                        color = neutral600,
                    )
                }
                // With more than two items the hidden rest is counted, e.g. 4 items show "+2".
                if (here.size > 2) {
                    Text(
                        text = "+${here.size - 2}",
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                        color = cyan700,
                    )
                }
            }
        }
    }
}

private fun Pair<TimeRow, Int>.toKey(): String = "${first.from}-${second}"

// ============================================================
// сетка
// ============================================================
@Composable
private fun ScheduleGrid(
    lanes: List<Int>,
    uniqueRows: List<TimeRow>,
    byKey: Map<String, MutableList<PoolScheduleItem>>,
    timeLabels: Map<String, String>,
    onCellClick: (PoolScheduleItem) -> Unit,
    onTimeClick: (SlotKey) -> Unit,
) {
    val cellWidth = 64.dp
    val timeWidth = 96.dp
    val scroll = rememberScrollState()

    Column(Modifier.fillMaxSize()) {
        // Шапка (тянется)
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(scroll)
                .padding(start = timeWidth),
        ) {
            lanes.forEach { ln ->
                Box(
                    modifier = Modifier
                        .width(cellWidth)
                        .height(40.dp)
                        .border(1.dp, neutral400),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "Д$ln",
                        fontFamily = Monospace,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 16.sp,
                        letterSpacing = 0.sp,
                        color = fiordRail,
                    )
                }
            }
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .horizontalScroll(scroll),
        ) {
            items(uniqueRows) { row: TimeRow ->
                Row(Modifier.fillMaxWidth()) {
                    // Метка времени слева
                    Box(
                        modifier = Modifier
                            .width(timeWidth)
                            .background(neutral200)
                            .border(1.dp, neutral400)
                            .padding(horizontal = 5.dp, vertical = 4.dp)
                            .clickable {
                                val first = lanes.firstOrNull() ?: return@clickable
                                onTimeClick(SlotKey(first, row.from, row.to))
                            },
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        Text(
                            text = listOf(row.from, row.to).joinToString(" – "),
                            fontFamily = Monospace,
                            fontSize = 11.5.sp,
                            lineHeight = 10.5.sp,
                            color = neutral600,
                        )
                    }
                    lanes.forEach { lane ->
                        val here = byKey["${row.from}|${row.to}|$lane"].orEmpty()
                        CellBox(
                            row, lane, here,
                            modifier = Modifier.width(cellWidth),
                            onClick = {
                                onCellClick(
                                    here.firstOrNull() ?: PoolScheduleItem(
                                        date = "",
                                        dayOfWeek = 0,
                                        coachId = null,
                                        coachLastName = null,
                                        coachFirstName = null,
                                        lane = lane,
                                        startTime = row.from,
                                        endTime = row.to,
                                        sourceSlotId = "",
                                        tmplSlotId = "",
                                        disciplineName = "",
                                        disciplineColor = "#6FE6E0",
                                        note = null,
                                        isFilled = false,
                                    )
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}

// Schedule screen helpers: placing items into time rows and lanes, building the list of time rows,
// and the dialog that confirms removing a training slot.

/**
 * Items for the cell at [rowIndex] and [lane]: items whose lanes cover [lane], otherwise the
 * lane-less item matched by order to this lane among the lanes left free in the row.
 */
private fun itemsAt(
    day: List<PoolScheduleItem>,
    rows: List<TimeRow>,
    rowIndex: Int,
    lane: Int,
    lanes: List<Int>,
): List<PoolScheduleItem> {
    // `here` holds the day's items whose row span, from rowsOf, includes this row, so an item
    // spanning several rows appears in each of them.
    val here = day.filter { rowIndex in rowsOf(rows, it) }
    // An item with a lane covers `span` lanes starting at that lane, with span raised to at least
    // 1, e.g. lane 2 with span 2 covers lanes 2 and 3.
    val inLane = here.filter { l ->
        l.lane != null && l.lane <= lane && lane < l.lane + l.span.coerceAtLeast(1)
    }
    // When any assigned item covers this lane, only those are returned, and lane-less items never
    // show in a covered lane.
    if (inLane.isNotEmpty()) return inLane
    // Every lane covered by an assigned item anywhere in this row, so lane-less items are only
    // spread over the rest.
    val taken = here.filter { it.lane != null }
        .flatMap { l -> (l.lane!! until l.lane + l.span.coerceAtLeast(1)).toList() }
        .toSet()
    val free = lanes.filter { it !in taken }
    val unassigned = here.filter { it.lane == null }
    val idx = free.indexOf(lane)
    // Lane-less items are dealt out in order over the free lanes. With lanes 1–4, one item on lane
    // 2 and two lane-less items, free is [1, 3, 4]: lane 1 gets the first, lane 3 the second, and
    // lane 4 gets nothing. Lane-less items beyond the number of free lanes are not shown.
    return if (idx in unassigned.indices) listOf(unassigned[idx]) else emptyList()
}

/**
 * Items with a null `kind` occupy only their start row. Others extend to the end time, or to one
 * slot past the start when endTime is null.
 */
private fun rowsOf(rows: List<TimeRow>, item: PoolScheduleItem): IntRange {
    val start = rowOf(rows, item)
    if (item.kind == null) return start..start
    val end = item.endTime?.let { minutesOf(it) } ?: (minutesOf(item.startTime) + SLOT_MINUTES)
    // The last row is the highest one after the start that begins before the end. With rows at
    // 390, 435 and 480, an item from 06:30 to 08:00 (end 480) spans rows 0..1, because 480 is not
    // below 480.
    val last = rows.withIndex().filter { (i, row) -> i > start && row.minutes < end }
        .maxOfOrNull { it.index } ?: start
    return start..last
}

/**
 * Picks the last row whose start is at or before the item's start. A start before the first row,
 * e.g. 06:00, matches nothing and falls back to row 0, and starts after the last row land in the
 * last row.
 */
private fun rowOf(rows: List<TimeRow>, item: PoolScheduleItem): Int {
    val start = minutesOf(item.startTime)
    return rows.indices.lastOrNull { start >= rows[it].minutes } ?: 0
}

/**
 * Parses "H:MM" into minutes since midnight, with missing or non-numeric parts counting as 0 and
 * only the first two characters of the minute part read, so "07:15:00" gives 435 and "7" gives
 * 420.
 */
private fun minutesOf(time: String): Int {
    val h = time.split(':').getOrNull(0)?.toIntOrNull() ?: 0
    val m = time.split(':').getOrNull(1)?.take(2)?.toIntOrNull() ?: 0
    return h * 60 + m
}

/**
 * Zero-pads to two digits for the "HH:MM" labels, e.g. 6 becomes "06".
 */
private fun two(v: Int): String = if (v < 10) "0$v" else "$v"

/** Шаг сетки расписания, в минутах. */
const val SLOT_MINUTES = 45

// Rows from 06:30 while a slot still ends by 21:30.
fun timeRows(): List<TimeRow> {
    // Starting at 390 and stopping once a slot would end past 1290 gives 20 rows: the last starts
    // at 1245 (20:45) and ends at 21:30.
    val rows = ArrayList<TimeRow>()
    var minute = 390
    while (minute + SLOT_MINUTES <= 1290) {
        // Both labels come from the same minute count, e.g. 390 gives "06:30" to "07:15" with
        // `minutes` 390.
        rows += TimeRow("${two(minute / 60)}:${two(minute % 60)}", "${two((minute + SLOT_MINUTES) / 60)}:${two((minute + SLOT_MINUTES) % 60)}", minute)
        minute += SLOT_MINUTES
    }
    return rows
}

@Composable
private fun RemoveSlotDialog(item: PoolScheduleItem, onCancel: () -> Unit, onRemove: () -> Unit) {
    // Confirmation only: onRemove comes from the caller, which performs the removal. The text
    // prefers the lesson start over the water start and indexes WEEKDAYS by the item's weekday
    // directly.
    PoolDialog(
        title = "Убрать тренировку?",
        onDismiss = onCancel,
        actions = {
            PoolButton("Отмена", onCancel, PoolButtonVariant.Secondary)
            PoolButton("Убрать", onRemove, destructive = true)
        },
    ) {
        Text(
            text = "«${item.groupName}», ${WEEKDAYS[item.weekday]} ${item.lessonStart ?: item.startTime} " +
                "перестанет проводиться. Записанные получат уведомление, будущие тренировки " +
                "снимутся из календаря.",
            color = neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}

private val TileWidth = 32.dp
private const val MinutesPerPx = 3.55f
private val RowHeight = 132.dp
private val RowGap = 2.dp
private val TimeHeight = 12.dp               // полоса времени
private val SplitHeight = 5.dp
private val CardHeight = 26.dp
private val MinTrack = 96.dp
private val CornerRadius = 8.dp

private data class BookingRow(val weekday: Int, val timeStart: String, val hourlyRate: Int?)

private val ZakharEnd = Color(0xFF1D4ED8)     // blue-700
private val LenaEnd = Color(0xFF7C3AED)       // violet-600
private val PoolNow = Color(0xFFDC2626)       // красная «сейчас»
private val PoolNowSoft = Color(0x26DC2626)   // полоса дня под сейчас
private val LocalLane = compositionLocalOf { 1 }
private val TrackH @Composable get() = if (LocalLane.current > 1) MinTrack * LocalLane.current else MinTrack

private fun minuteOf(hhmm: String): Int {
    val parts = hhmm.split(":")
    return hhmm.substringBefore(":").toInt() * 60 + parts.getOrElse(1) { "0" }.toInt()
}
private fun hhmmOf(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)

/** Длительность брони словами: меньше часа — «Полчаса», некратное часу — с половиной. */
private fun hoursOf(from: String, to: String): String {
    val m = (minuteOf(to) - minuteOf(from)).coerceAtLeast(0)
    return when {
        m < 60 -> "Полчаса"
        m == 60 -> "Час"
        m % 60 == 0 -> "${m / 60} ${plural(m / 60, "час", "часа", "часов")}"
        else -> "${m / 60}.5 ${plural(m / 60, "час", "часа", "часов")}"
    }
}

/** Первое слово имени. */
private fun nick(name: String): String = name.trim().split(Regex("\\s+")).first()

private val MonthsGen = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

/** «Четверг, 14 мая» из ключа вида ГГГГ-ММ-ДД. */
private fun humanDate(key: String): String {
    val p = key.split("-").map { it.toInt() }
    return "${WEEKDAYS[LocalDate(p[0], p[1], p[2]).dayOfWeek.isoDayNumber - 1].let { it.replaceFirstChar(Char::titlecase) }}, ${p[2]} ${MonthsGen[p[1] - 1]}"
}

private fun slotMinutes(from: String, to: String): Int = (minuteOf(to) - minuteOf(from)).coerceAtLeast(0)

// ------------------------------------------------------------------ cell ops

private data class CardLayout(
    val top: Int,
    val width: Int,
    val lane: Int,
)

/**
 * One tapped grid cell: `weekday` runs 1..7, `from` is the row's start label, and `here` holds
 * exactly the items itemsAt returned for that cell, including lane-less ones.
 */
private data class Cell(
    val weekday: Int,
    val from: String,
    val lane: Int,              // дорожка, куда поставить
    val here: List<PoolScheduleItem>,
)

/**
 * Outer dialog: owns the dialog-local state, switches to the removal confirmation while one is
 * pending, filters groups by the query, and turns the chosen group into a putGroup call.
 */
@Composable
private fun CellDialog(
    cell: Cell,
    state: PoolScheduleState,
    viewModel: PoolScheduleViewModel,
    onClose: () -> Unit,
) {
    // Search text for the group list; the query, choice, share flag and pending removal all live
    // here and are handed to the body overload, so they survive its recompositions.
    val query = remember { mutableStateOf("") }
    val chosen = remember { mutableStateOf<Group?>(null) }
    val removing = remember { mutableStateOf<PoolScheduleItem?>(null) }
    // Sharing an occupied lane is the default when the cell already holds a lane-assigned item.
    val share = remember { mutableStateOf(true) }
    // Only items with a lane can be shared, because the shared placement needs that item's lane
    // number.
    val sharable = cell.here.filter { it.lane != null }

    // Пока подтверждается удаление, показываем только этот диалог
    removing.value?.let { item ->
        RemoveSlotDialog(
            item,
            { removing.value = null },
            {
                // The removal is requested and the whole dialog closes right away, without waiting
                // for the result.
                viewModel.removeSlot(item.slotId)
                onClose()
            },
        )
        // Returning early composes only the confirmation, while the remembered values above stay
        // declared, so cancelling returns to the same query and selection.
        return
    }

    // A blank query keeps every group. Otherwise a group matches on its name or its coach name,
    // and a missing coach name is tested as an empty string.
    val found = state.groups.filter {
        query.value.isBlank() || it.name.containsFolded(query.value) || (it.coachName ?: "").containsFolded(query.value)
    }
    // `cell.weekday` runs 1..7 from Monday and indexes `WEEKDAYS` directly; index 0 there is a placeholder.
    val title = WEEKDAYS[cell.weekday].replaceFirstChar { it.uppercase(Locale.ROOT) }

    // The title is the capitalised weekday name and the row's start time.
    PoolDialog(
        "$title, ${cell.from}",
        onClose,
        {
            PoolButton("Закрыть", onClose, PoolButtonVariant.Secondary)
            // Enabled only once a group is chosen; the click still closes the dialog in every
            // case.
            PoolButton(
                "Поставить",
                {
                    chosen.value?.let { group ->
                        val with = sharable.firstOrNull()
                        // Вместе с уже стоящей группой — на её дорожку
                        if (share.value && with != null) {
                            // Shares the first lane-assigned item's lane and passes the trailing
                            // `true`. The `!!` holds because `sharable` keeps only items whose
                            // lane is set.
                            viewModel.putGroup(group.id, cell.weekday, cell.from, with.lane!!, true)
                        } else {
                            // Used when sharing is switched off or nothing in the cell has a lane;
                            // the group goes to the tapped lane.
                            viewModel.putGroup(group.id, cell.weekday, cell.from, cell.lane)
                        }
                    }
                    onClose()
                },
                enabled = chosen.value != null,
            )
        },
    ) {
        // Body overload: gets the already-filtered groups and the mutable holders, so its edits
        // land in this dialog's state.
        CellDialog(cell, sharable, found, state, query, chosen, share, removing, viewModel, onClose)
    }
}

private fun formatPrice(rub: Int): String =
    when {
        rub <= 0 -> "Бесплатно"
        rub % 1000 == 0 -> "${rub / 1000} тыс. ₽/ч"
        else -> "$rub ₽/ч"
    }

/** Выбор формы слова по числу. */
private fun plural(n: Int, one: String, few: String, many: String): String {
    val m10 = n % 10
    val m100 = n % 100
    return when {
        m10 == 1 && m100 != 11 -> one
        m10 in 2..4 && (m100 !in 12..14) -> few
        else -> many
    }
}

private fun humanCounter(occurrences: Int, time: String): String {
    val daysWord = plural(occurrences, "день", "дня", "дней")
    val timeSuffix = if (time.isEmpty()) "" else ", $time"
    return "Изо дня в день · $occurrences $daysWord вперёд$timeSuffix"
}

/**
 * Reads the current value at the moment each list builder branch runs.
 */
private fun scheduleState(state: State<PoolScheduleState>): PoolScheduleState {return state.value}

private fun cellValue(cell: MutableState<Cell?>): Cell? {return cell.value}

private fun setCellValue(cell: MutableState<Cell?>, value: Cell?) {cell.value = value}

// Lazy list content of the pool timetable: header, load status, lane grid and footer.
private fun LazyListScope.scheduleContent(
    rows: List<TimeRow>,
    onBack: () -> Unit,
    orphans: List<PoolScheduleItem>,
    schedule: PoolScheduleViewModel,
    state: State<PoolScheduleState>,
    lanes: List<Int>,
    day: List<PoolScheduleItem>,
    cell: MutableState<Cell?>
) {
    // Header item: title, weekday switch, hint, the count of coachless items and the PDF export
    // button. It is always present, whatever the load state.
    item {
        Column(
            modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ScreenHeader(
                "Расписание чаши",
                "неделя целиком · по одному дню за раз",
                onBack = onBack
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                scheduleCells(schedule, state)
            }
            Text(
                "В клетке — фамилия тренера. Нажмите на клетку, чтобы поставить группу, убрать тренировку или назначить тренера.",
                fontSize = 13.sp,
                lineHeight = 17.sp,
                color = neutral700,
                modifier = Modifier.padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 0.dp)
            )
            if (!orphans.isEmpty()) {
                // Counts items but lists each group name once, e.g. three coachless items from two
                // groups read "Без тренера: 3 — A, B".
                Text(
                    "Без тренера: " + orphans.size + " — " + orphans.map { it.groupName }.distinct()
                        .joinToString(", "),
                    color = magenta700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier.padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 0.dp)
                )
            }
            Spacer(Modifier.height(10.dp))
            // Remembering the bound reference per view model keeps the same lambda across
            // recompositions instead of creating a new one each time.
            val delegate = remember(schedule) { schedule::openPdf }
            PoolButton(
                "Выгрузить PDF",
                delegate,
                PoolButtonVariant.Secondary,
                false,
                true,
                true,
                false,
                Res.drawable.ic_file_text
            )
            Spacer(Modifier.height(14.dp))
        }
    }
    // The three load branches: the spinner item shows only before the first successful load, the
    // error and retry show when not loading and never loaded, and the grid shows once loaded,
    // staying visible during later reloads.
    if (scheduleState(state).loading && !scheduleState(state).loaded) {
        item(content = `ComposableSingletons$PoolScheduleScreenKt`.loadingItem)
    }
    if (!scheduleState(state).loading && !scheduleState(state).loaded) {
        item {
            scheduleIdle(schedule, state)
        }
    }
    if (scheduleState(state).loaded) {
        item {
            LaneHeader(lanes)
        }
        // One list item per time row, built by index so scheduleRow can look up the neighbouring
        // rows.
        items(rows.size) { index ->
            scheduleRow(rows, lanes, day, state, cell, index)
        }
        item(content = `ComposableSingletons$PoolScheduleScreenKt`.legendItem)
    }
    // The bottom spacer is added in every state.
    item(content = `ComposableSingletons$PoolScheduleScreenKt`.bottomSpacerItem)
}

/** Строка сетки расписания: время слева, затем по ячейке на каждую дорожку */
@Composable
private fun GridRow(
    row: TimeRow,
    rowIndex: Int,
    rows: List<TimeRow>,
    lanes: List<Int>,
    day: List<PoolScheduleItem>,
    onCell: (Int, List<PoolScheduleItem>) -> Unit,
) {
    // The 54.dp time label matches LaneHeader's spacer. Each lane cell takes an equal weight, so
    // columns line up with the lane labels.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = poolScreenPadding, vertical = 1.dp),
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
        lanes.forEach { lane ->
            val ofType = itemsAt(day, rows, rowIndex, lane, lanes)
            // The click lambda is reused until the callback, lane or cell items change, and it
            // passes the same items the cell shows to the Cell stored by scheduleRow.
            val onClick = remember(onCell, lane, ofType) { { onCell(lane, ofType) } }
            CellBox(row, lane, ofType, modifier = Modifier.weight(1f), onClick = onClick)
        }
    }
}

// Body of the cell dialog: the lane header, the groups already in this hour with
// their coaches, the search field and the list of groups that can take the lane.
@Composable
private fun CellDialog(
    cell: Cell,
    sharable: List<PoolScheduleItem>,
    found: List<Group>,
    state: PoolScheduleState,
    query: MutableState<String>,
    chosen: MutableState<Group?>,
    share: MutableState<Boolean>,
    removing: MutableState<PoolScheduleItem?>,
    viewModel: PoolScheduleViewModel,
    onClose: () -> Unit,
) {
    // Capped at 420.dp and scrollable, so long coach and group lists stay inside the dialog.
    Column(
        // Высота ограничена, содержимое прокручивается.
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            "дорожка ${cell.lane}",
            color = neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Shown only when the cell has a lane-assigned item; it names the first one and lets the
        // admin choose between sharing its lane and taking a free one.
        if (sharable.isNotEmpty()) {
            val occupying = sharable.first()
            val other = buildString {
                append("Дорожка занята: «")
                append(occupying.groupName)
                append('»')
                // The coach mark wins over the last name; with neither, the parentheses are left
                // out.
                val coachTag = occupying.coachMark ?: occupying.coachLastName
                if (coachTag != null) {
                    append(" (")
                    append(coachTag)
                    append(')')
                }
                append(". Новая группа поставится:")
            }
            Text(
                other,
                color = magenta700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            Spacer(modifier = Modifier.height(6.dp))
            // Выбор: делить занятую дорожку или ставить на свободную.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The two buttons write the same flag, and Primary marks whichever choice the
                // outer dialog will use for putGroup.
                PoolButton(
                    "Делить дорожку",
                    onClick = { share.value = true },
                    variant = if (share.value) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                    small = true,
                )
                PoolButton(
                    "На свободную",
                    onClick = { share.value = false },
                    variant = if (!share.value) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                    small = true,
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
        }

        // Every item in the cell is listed, including lane-less ones, each with its own remove
        // button and, when coachless, coach buttons.
        cell.here.forEach { item ->
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(item.groupName, style = MaterialTheme.typography.titleSmall)

                        val lessonStart = item.lessonStart
                        // The lesson start is mentioned only when it differs from the water start
                        // time.
                        val lessonHint =
                            if (lessonStart != null && lessonStart != item.startTime) {
                                "тренировка с $lessonStart"
                            } else null

                        // Строка деталей: тренер, начало тренировки, часы воды
                        // и пометка, если дорожка не указана.
                        val lineParts = buildList {
                            // Parts are joined with " · ", e.g. "coach · тренировка с 07:00 · вода
                            // 06:30–08:00"; a null end time leaves just "вода 06:30", and a blank
                            // coach name is skipped.
                            item.coachName?.takeIf { it.isNotBlank() }?.let { add(it) }
                            lessonHint?.let { add(it) }
                            add("вода ${item.startTime}${item.endTime?.let { "–$it" } ?: ""}")
                            if (item.lane == null) add("дорожка не указана")
                        }.joinToString(" · ")
                        Text(
                            lineParts,
                            color = neutral700,
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Setting the pending item makes the outer dialog show the confirmation
                    // instead of this body.
                    PoolButton(
                        "Убрать",
                        onClick = { removing.value = item },
                        variant = PoolButtonVariant.Ghost,
                        destructive = true,
                        small = true,
                    )
                }

                // Слот без тренера: предлагаем назначить тренера прямо здесь.
                if (item.coachName.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Tag("тренер не назначен", RowStatus.Crit)

                    Spacer(modifier = Modifier.height(6.dp))
                    // With no coaches loaded, the text tells a failed load apart from an empty
                    // list, and the FlowRow below then has no buttons.
                    if (state.coaches.isEmpty()) {
                        val text = if (state.coachesFailed)
                            "Не удалось загрузить список тренеров — потяните экран вниз."
                        else
                            "Тренеров нет в списке — их заводит владелец в разделе «Персонал»."
                        Text(
                            text,
                            color = neutral700,
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                        )
                    } else {
                        Text(
                            "Назначить тренера группе:",
                            color = neutral700,
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                    }

                    // Тренеров может быть много — кнопки переносятся на следующие строки.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Each button is labelled with the coach's name, or the phone when the
                        // name is blank or missing.
                        state.coaches.forEach { coach ->
                            PoolButton(
                                coach.name?.takeIf { it.isNotBlank() } ?: coach.phone,
                                onClick = { onAssignCoach(viewModel, item, coach, onClose) },
                                variant = PoolButtonVariant.Secondary,
                                small = true,
                            )
                        }
                    }
                }
            }
        }

        // Заголовок поиска зависит от того, занят ли уже этот час.
        Text(
            if (cell.here.isEmpty()) "Какая группа встанет в эту воду" else "Поставить в этот час ещё группу",
            color = ink.copy(alpha = 0.7f),
            fontSize = 12.sp,
            lineHeight = 15.sp,
            modifier = Modifier.padding(bottom = 5.dp),
        )
        PoolField(
            query.value,
            { query.value = it },
            placeholder = "название или тренер",
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Checked in order: groups exist but none match, then a failed load, then no groups at
        // all; so a filter that removes every group reads "Ничего не нашлось" even if groupsFailed
        // is set.
        if (found.isEmpty()) {
            // Пусто: фильтр отсёк всё, список не загрузился или групп нет.
            val text = when {
                state.groups.isNotEmpty() -> "Ничего не нашлось"
                state.groupsFailed -> "Не удалось загрузить список групп — потяните экран вниз."
                else -> "Групп нет — их заводят в разделе «Группы»."
            }
            Text(
                text,
                color = neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
        // Shows at most 20 matches. Tapping a row selects that group, or clears the choice when it
        // was already selected.
        found.take(20).forEach { g ->
            val selected = chosen.value?.id == g.id
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { chosen.value = if (selected) null else g }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        g.name,
                        style = MaterialTheme.typography.titleSmall,
                        color = if (selected) cyan700 else ink,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    val leadText = g.coachName?.takeIf { it.isNotBlank() } ?: "без тренера"
                    // Coach name, or "без тренера" when blank, followed by enrolled over capacity.
                    Text(
                        "$leadText · ${g.enrolled}/${g.capacity}",
                        color = neutral700,
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                    )
                }
                // Выбранная группа отмечается прямо в строке.
                if (selected) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Tag("выбрана", RowStatus.Wait)
                }
            }
        }

        // Час уже занят — подсказываем, куда встанет новая группа.
        if (cell.here.isNotEmpty()) {
            // Shown whenever the cell has items, whichever sharing choice is selected.
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                "Эта дорожка занята — группа встанет на ближайшую свободную в тот же час.",
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

// Assigns the coach to the item's group and closes the dialog.
private fun onAssignCoach(viewModel: PoolScheduleViewModel, item: PoolScheduleItem, coach: StaffMember, onClose: () -> Unit) {
    // The coach is assigned through the item's group id, not the slot, and the dialog closes
    // without waiting for the result.
    viewModel.assignCoach(item.groupId, coach.id)
    onClose()
}
