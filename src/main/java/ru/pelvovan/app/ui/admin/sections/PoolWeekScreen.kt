/*
 * Builds the lane-grid section of the admin pool week window inside a lazy list, and the dialog
 * for a single grid cell. lanesWindow takes the loaded PoolWeekResponse only when it covers the
 * requested day. It turns that response into WeekSpot values through daySpots and into a date- and
 * time-sorted WeekChange list through weekChanges. For each time row and lane, spotsAt uses
 * rowsOfSpot and rowOfTime to map "HH:mm" strings onto TimeRow indexes and decide which spots fall
 * in that cell. WeekCellBox draws the cell and hands those same spots to onCell, which can then
 * feed WeekCellDialog. The day-scoped focus and error and the whole-week toggle all come from
 * PoolWeekState and the view model.
 */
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
import ru.pelvovan.app.core.design.FoldKicker
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.core.design.weekdayOf
import ru.pelvovan.app.core.design.weekdayShort
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import kotlin.time.Instant
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.dayNumber
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.data.remote.PoolWeekClosure
import ru.pelvovan.app.data.remote.PoolWeekResponse
import ru.pelvovan.app.data.remote.poolInstant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.data.remote.PoolWeekItem
import ru.pelvovan.app.data.remote.PoolWeekMovedAway
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral600
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.ui.text.style.TextDecoration
import ru.pelvovan.app.core.design.cyan100
import ru.pelvovan.app.core.design.cyan200
import ru.pelvovan.app.core.design.magenta100
import ru.pelvovan.app.core.design.neutral100
import ru.pelvovan.app.core.design.neutral200
import androidx.compose.foundation.layout.FlowRow
import ru.pelvovan.app.core.design.Tag
import androidx.compose.foundation.lazy.LazyItemScope
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.data.remote.PoolWeekDay
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import ru.pelvovan.app.core.design.Neutral600
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import java.util.Locale
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.WEEKDAYS

// Lane state string constants used by the admin pool week screen.
private const val LANES_CLOSED = "closed"
private const val LANES_OPEN = "open"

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
    // A null open flag counts as folded, so only an explicit true shows the grid below the header.
    val open = state.open == true
    // Focus and error only belong to the day the state was loaded for.
    val focus = state.focus?.takeIf { state.day == day }
    val error = state.error?.takeIf { state.day == day }

    // The header is emitted even when folded, because it carries the toggle that opens the section
    // again; everything after the early return exists only while open.
    laneDayHeader(day, open, week)
    if (!open) return

    // The loaded week is only usable if it covers this day.
    val data = state.week?.takeIf { day >= it.from && day <= it.to }
    // The covering check compares date strings, so day, from and to must share one fixed-width
    // form for string order to match date order. With no usable week, a single keyed placeholder
    // shows either a spinner or the error with a retry that reloads through the view model.
    if (data == null) {
        item("lanes-wait") {
            if (error == null) {
                Box(Modifier.fillMaxWidth().height(96.dp)) { Loading() }
            } else {
                // Remembering the method reference per view model keeps the same retry callback
                // across recompositions.
                LanesError(error, remember(week) { week::load })
            }
        }
        return
    }

    val rows = timeRows()
    // Lane count is clamped to 1..8: a response with 0 lanes still yields lane 1, and one with 12
    // lanes yields only lanes 1..8.
    val lanes = (1..data.lanes.coerceIn(1, 8)).toList()
    val spots = daySpots(data, day)
    // In whole-week mode day is passed as null, so weekChanges collects changes for the whole
    // week; otherwise it keeps only this day's changes.
    val changes = weekChanges(data, if (!state.wholeWeek) day else null)

    item("lanes-notes") {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            DayNotes(data, day)
            // Here the error appears under the notes instead of replacing the grid, because a week
            // covering the day is still shown; padded is false since the enclosing Column already
            // pads.
            error?.let { LanesError(it, remember(week) { week::load }, padded = false) }
            Spacer(Modifier.height(6.dp))
        }
    }
    item("lanes-lanes") {
        WeekLaneHeader(lanes)
    }
    // Each time row becomes its own lazy item, so rows off screen are not composed.
    laneRow(rows, lanes, spots, focus, onCell, day)
    item("lanes-legend", content = ComposableSingletonsPoolWeekScreenKt.legendItem)
    item("lanes-changes") {
        lanesWindowItem(state, data, changes, week, { onOpenDay(it.date) }, day)
    }
    // Change rows are keyed by position, so when the list changes, keys are reused by index rather
    // than following a session.
    items(changes.size, key = { "lanes-change-$it" }) { index ->
        val change = changes[index]
        // The open callback is remembered per callback and change, and passes openDate before
        // sessionId, which is the reverse of the argument order WeekCellDialog uses.
        ChangeRow(
            change,
            state.wholeWeek,
            remember(onOpenSession, change) { { onOpenSession(change.openDate, change.sessionId) } },
        )
    }
    item("lanes-end") {
        Spacer(Modifier.height(24.dp))
    }
}

// Сворачиваемый заголовок дорожек на день: "Дорожки на <день недели> dd.MM", с меткой "сегодня" для текущего дня.
private fun LazyListScope.laneDayHeader(
  day: String,
  open: Boolean,
  week: PoolWeekViewModel,
) {
  // The title takes characters 9–10 and 6–7 of day to print dd.MM, which expects day in yyyy-MM-dd
  // layout; the "сегодня" tag becomes null on any other day, so no tag is shown.
  item {
    FoldKicker(
      "Дорожки на ${weekdayShort(weekdayOf(day))} ${day.drop(8).take(2)}.${day.drop(5).take(2)}",
      0,
      open,
      week::toggle,
      "сегодня".takeIf { day == today() },
      dense = false,
    )
  }
}

// Одна строка сетки на каждый интервал времени; клик по ячейке отдаёт WeekCell с днём, началом интервала и дорожкой.
private fun LazyListScope.laneRow(
  rows: List<TimeRow>, lanes: List<Int>, spots: List<WeekSpot>, focus: String?,
  onCell: (WeekCell) -> Unit, day: String,
) {
  // These items carry no key, so they are identified only by position; the WeekCell records the
  // row start time, not the spot's own start.
  items(rows.size) { index ->
    val row = rows[index]
    WeekGridRow(row, index, rows, lanes, spots, focus, { lane, here -> onCell(WeekCell(day, rows[index].from, lane, here)) })
  }
}

/**
 * Error line with a retry button; the text takes the remaining width through weight, so the
 * compact button keeps its size at the row end.
 */
@Composable
private fun LanesError(text: String, onRetry: () -> Unit, padded: Boolean = true) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (padded) Modifier.padding(horizontal = PoolScreenPadding) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, fontSize = 13.5.sp, lineHeight = 18.sp, color = Magenta700, modifier = Modifier.weight(1f))
        PoolButton("Повторить", onClick = onRetry, variant = PoolButtonVariant.Ghost, compact = true)
    }
}

/** Заголовок недели: в пределах одного месяца — «день–дата», иначе «дата – дата». */
private fun weekTitle(from: String, to: String): String {
    val a = formatDate(from)
    val b = formatDate(to)
    // Only the first seven characters, the year-month prefix, are compared: two dates in one month
    // print the first as just its day number before the full second date, while dates across a
    // month boundary are both printed in full.
    return if (from.take(7) == to.take(7)) "${dayNumber(from)}–$b" else "$a – $b"
}

/** Пересекается ли закрытие с днём [day]; если даты не разобрать, считаем, что пересекается. */
private fun closedOn(closure: PoolWeekClosure, day: String): Boolean = runCatching {
    // The day runs from its own 00:00 to the next day's 00:00 and overlap is half-open, so a
    // closure ending exactly at this day's midnight does not count, and one starting at the next
    // midnight does not either. A null hit through !! or a parse failure falls into
    // getOrDefault(true), so an unreadable closure is listed on every day.
    val from = Instant.parse(poolInstant(day, "00:00")!!)
    val to = Instant.parse(poolInstant(shiftDays(day, 1), "00:00")!!)
    Instant.parse(closure.startsAt!!) < to && Instant.parse(closure.endsAt!!) > from
}.getOrDefault(true)

/** Пометки под днём: закрытия бассейна и выход дня за горизонт расписания. */
@Composable
private fun DayNotes(week: PoolWeekResponse, day: String) {
    // Each overlapping closure gets its own line, and a blank period is dropped together with its
    // separator. The horizon note below compares date strings and shows nothing when horizonTo is
    // null.
    week.closures.filter { closedOn(it, day) }.forEach { c ->
        Text(
            "Бассейн закрыт: ${c.title}${c.period.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""}. Тренировки на это время отменены.",
            modifier = Modifier.padding(bottom = 4.dp),
            fontSize = 13.5.sp, lineHeight = 18.sp, color = Magenta700,
        )
    }

    // День лежит за горизонтом расписания: тренировки на него ещё не заведены.
    week.horizonTo?.takeIf { it < day }?.let { horizon ->
        Text(
            "Тренировки на этот день ещё не заведены: они появляются из «Расписания чаши» на несколько недель вперёд (сейчас — до ${formatDate(horizon)}).",
            modifier = Modifier.padding(bottom = 4.dp),
            fontSize = 13.sp, lineHeight = 17.sp, color = Neutral700,
        )
    }
}

// Spots shown for a single day: the week's lessons on that date, then the moved-away
// entries on that date.
private fun daySpots(week: PoolWeekResponse, date: String): List<WeekSpot> = buildList {
    // Only the first ten characters of each date are compared, so a date that carries a time part
    // still matches the plain day. Lessons are added before moved-away entries, so the stable
    // sortedBy in spotsAt keeps lessons first among spots with equal rank.
    week.items.filter { it.date.take(10) == date }.forEach { it ->
        add(WeekSpot(it.startTime, it.endTime, it.kind, it.lane, it.span, item = it))
    }
    // Moved-away entries keep their old time and lane, so the grid still shows the slot a session
    // left.
    week.movedAway.filter { it.date.take(10) == date }.forEach { it ->
        add(WeekSpot(it.startTime, it.endTime, it.kind, it.lane, it.span, away = it))
    }
}

/** Плоский список изменений расписания: отменённые, перенесённые и замены. */
private fun weekChanges(
    week: PoolWeekResponse,
    day: String? = null,
): List<WeekChange> {
    // sessionId занятий, которые уже есть в items этой недели.
    val shown = week.items.map { it.sessionId }.toSet()
    // One lesson can add up to three entries, one each for canceled, moved and substituted, all
    // sharing its date for both date fields; the shown time prefers lessonStart over the water
    // startTime.
    return buildList {
        // «day» задан — берём изменения только на этот день, иначе по всей неделе.
        for (it in week.items) {
            if (day != null && it.date.take(10) != day) continue
            val time = it.lessonStart ?: it.startTime
            val date = it.date.take(10)
            if (it.canceled) {
                add(WeekChange(it.sessionId, date, date, time, it.groupName, "отменена", it.cancelReason, RowStatus.Crit))
            }
            if (it.moved) {
                add(WeekChange(it.sessionId, date, date, time, it.groupName,
                    "перенесена с ${it.movedFromLabel ?: "другого времени"}",
                    it.moveReason, RowStatus.Wait))
            }
            if (it.substituted) {
                add(WeekChange(it.sessionId, date, date, time, it.groupName,
                    "ведёт ${it.coachName ?: "другой тренер"} вместо ${it.substitutedFrom}",
                    null, RowStatus.Wait))
            }
        }
        // Занятия, перенесённые с этой недели: при заданном «day» — только с этого дня,
        // иначе — те, чьих сессий нет среди items.
        for (it in week.movedAway) {
            // In whole-week mode, a moved-away session whose sessionId also appears among items is
            // skipped, so a session moved within the same week is listed once, through its moved
            // item.
            val goesHere = if (day != null) it.date.take(10) == day else it.sessionId !in shown
            if (!goesHere) continue
            // The second date is where the change opens: the target date when known, otherwise the
            // original date. The list is then sorted by date and time as plain strings, so times
            // need a fixed-width HH:mm form to sort in order.
            add(WeekChange(it.sessionId, it.date.take(10), it.movedToDate?.take(10) ?: it.date.take(10),
                it.lessonStart ?: it.startTime, it.groupName,
                "перенесена на ${it.movedToLabel ?: "другую неделю"}",
                it.moveReason, RowStatus.Info))
        }
    }.sortedWith(compareBy({ it.date }, { it.time }))
}

// One row of the weekly change list: the day and time column, then the group,
// text and optional reason column.
@Composable
private fun ChangeRow(change: WeekChange, showDay: Boolean, onOpen: () -> Unit) {
    // The whole row is one clickable block that opens the change's session.
    Row(
        modifier = Modifier.fillMaxWidth().poolBlock(onClick = onOpen),
        verticalAlignment = Alignment.Top,
    ) {
        // Day + time.
        Column(Modifier.width(64.dp)) {
            // The weekday line appears only in whole-week mode; without it, the time takes the
            // bold ink styling instead of the smaller grey one.
            if (showDay) {
                Text(
                    "${weekdayShort(weekdayOf(change.date))} ${dayNumber(change.date)}",
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = ink,
                    lineHeight = 17.sp,
                )
            }
            Text(
                change.time,
                fontSize = if (showDay) 12.5.sp else 13.sp,
                fontWeight = if (showDay) FontWeight.Normal else FontWeight.SemiBold,
                color = if (showDay) neutral600 else ink,
                lineHeight = 17.sp,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(
                change.group,
                style = MaterialTheme.typography.titleSmall,
                color = ink,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Text(
                change.text,
                fontSize = 13.5.sp,
                color = when (change.tone) {
                    // Canceled changes are magenta, moved and substituted ones cyan, and
                    // moved-away ones (tone Info) fall to neutral.
                    RowStatus.Crit -> magenta700
                    RowStatus.Wait -> cyan700
                    else -> neutral700
                },
                fontStyle = FontStyle.Italic,
                lineHeight = 18.sp,
            )
            // A null, empty or whitespace-only reason prints no reason line.
            change.reason?.trim()?.takeIf { it.isNotEmpty() }?.let { reason ->
                Text(
                    "Причина: $reason",
                    fontSize = 13.sp, color = neutral700, lineHeight = 17.sp,
                )
            }
        }
    }
}

/**
 * Lane captions above the grid. The 54.dp spacer matches the time column in WeekGridRow, and each
 * caption takes weight 1 like a cell, so the captions sit over their columns.
 */
@Composable
private fun WeekLaneHeader(lanes: List<Int>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding).padding(bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(54.dp))
        lanes.forEach { lane ->
            Text(
                "дор. $lane",
                color = neutral600,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                letterSpacing = 0.5.sp,
                lineHeight = 14.sp,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun WeekGridRow(
    row: TimeRow,
    rowIndex: Int,
    rows: List<TimeRow>,
    lanes: List<Int>,
    spots: List<WeekSpot>,
    focus: String?,
    onCell: (lane: Int, here: List<WeekSpot>) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(row.from, color = neutral600, fontSize = 12.5.sp, modifier = Modifier.width(54.dp), lineHeight = 16.sp)
        // Each cell calls spotsAt separately, so every cell filters the whole day's spot list
        // again.
        lanes.forEach { lane ->
            val here = spotsAt(spots, rows, rowIndex, lane, lanes)
            // A cell is highlighted when it holds the focused session
            val hit = focus != null && here.any { it.item?.sessionId == focus }
            // The click passes the lane and the spots already computed for this cell, so a dialog
            // receives the same list the cell drew.
            WeekCellBox(row, here, hit, Modifier.weight(1f)) { onCell(lane, here) }
        }
    }
}

// Draws a single cell of the admin week grid: its background, optional border,
// click handling, coach names, move or cancel captions, and a count of extra spots.
@Composable
private fun WeekCellBox(
    row: TimeRow,
    here: List<WeekSpot>,
    hit: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Only the first spot decides the cell's colours and main caption; further spots show only
    // through the coach marks and the +N counter.
    val spot = here.firstOrNull()
    val pb = spot?.item
    val away = spot?.away
    val noCoach = pb != null && pb.coachLastName.isNullOrBlank()
    // Colours are chosen in priority order: empty, moved-away, canceled, no coach, moved, normal.
    // For example, a lesson that is both canceled and moved gets the canceled colour, and a moved
    // lesson with no coach gets the no-coach colour.
    val bg = when {
        spot == null -> neutral200
        away != null -> neutral100
        pb?.canceled == true -> magenta100
        noCoach -> magenta100
        pb?.moved == true -> cyan200
        else -> cyan100
    }
    // Empty cells get no click handler, so only cells with a spot reach onCell; a focus hit adds a
    // 2.dp cyan border.
    Box(
        modifier
            .height(44.dp)
            .background(bg)
            .then(if (hit) Modifier.border(2.dp, cyan700) else Modifier)
            .then(if (spot != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (spot != null) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val l = pb?.coachLastName
                // many counts only lessons, so a cell with one lesson and one moved-away entry
                // still shows a single name.
                val live = here.mapNotNull { it.item }
                val many = live.size > 1
                // несколько броней в этом часу — показываем метки первых двух тренеров
                val who = if (many) {
                    // With several lessons, the first two coaches are shown on two lines. Each is
                    // its coachMark, else the first letter of the last name, else "?"; any further
                    // lesson shows only in the +N counter.
                    live
                        .take(2)
                        .joinToString("/\n") { it.coachMark ?: it.coachLastName?.take(1) ?: "?" }
                } else if (pb != null) {
                    if (noCoach) "?" else (l ?: "")
                } else {
                    // A moved-away spot shows its coach's last name when non-blank, else its group
                    // name.
                    away?.coachLastName?.takeIf { it.isNotBlank() } ?: away?.groupName ?: ""
                }
                Text(
                    who,
                    color = when {
                        away != null -> neutral600
                        pb?.canceled == true -> magenta700
                        noCoach -> magenta700
                        else -> ink
                    },
                    fontSize = if (many) 11.sp else 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    textDecoration = if (pb?.canceled == true || away != null) TextDecoration.LineThrough else null,
                    textAlign = TextAlign.Center,
                    lineHeight = if (many) 13.sp else 16.sp,
                    maxLines = if (many) 2 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Вторая строка: куда перенесено (у исходной) или статус брони, либо время начала
                val sub = when {
                    // For a moved-away spot, only the part of the target label before " в " is
                    // kept so it fits one line; without a label a fixed word is shown.
                    away != null -> "→ " + (away.movedToLabel
                        ?.substringBefore(" в ") ?: "перенос")
                    pb?.canceled == true -> "отменена"
                    pb?.moved == true -> "перенос"
                    pb?.substituted == true -> "подмена"
                    // A lesson starting inside the row, not on its boundary, shows its own start
                    // time as the second line.
                    spot.startTime != row.from -> spot.startTime
                    else -> null
                }
                if (sub != null) {
                    Text(
                        sub,
                        color = when {
                            pb?.canceled == true -> magenta700
                            // Captions that are neither canceled, moved nor substituted, which
                            // covers moved-away and start-time captions, are grey; moved and
                            // substituted ones are cyan.
                            pb?.moved != true && pb?.substituted != true -> neutral600
                            else -> cyan700
                        },
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The counter counts moved-away spots too, so one lesson plus one moved-away entry
                // shows "+1".
                if (here.size > 1) {
                    Text("+${here.size - 1}", color = cyan700,
                        fontSize = 10.sp, lineHeight = 12.sp)
                }
            }
        }
    }
}

// SpotItem draws a spot of the pool week screen: its group name, its status tags,
// the coach line, the lesson and timing lines, and the notes about a move or a
// cancellation.
@Composable
private fun SpotItem(item: PoolWeekItem) {
    Text(
        item.groupName,
        style = MaterialTheme.typography.titleSmall,
        color = ink,
    )
    // Tags keep a fixed order, and a lesson can carry several of them; only the status string
    // "done" adds the completed tag.
    val tags = buildList {
        if (item.canceled) add("отменена" to RowStatus.Crit)
        if (item.moved) add("перенесена" to RowStatus.Wait)
        if (item.substituted) add("подмена" to RowStatus.Wait)
        if (item.status == "done") add("проведена" to RowStatus.Info)
    }
    if (tags.isNotEmpty()) {
        FlowRow(
            modifier = Modifier.padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            tags.forEach { (text, status) -> Tag(text, status) }
        }
    }
    // A null or blank coach shows the unassigned text in magenta; the replaced coach is appended
    // only when non-blank.
    Text(
        listOfNotNull(
            item.coachName?.takeIf { it.isNotBlank() } ?: "тренер не назначен",
            item.substitutedFrom?.takeIf { it.isNotBlank() }?.let { "вместо $it" },
        ).joinToString(" · "),
        color = if (item.coachName.isNullOrBlank()) magenta700 else neutral700,
        fontSize = 13.5.sp,
        lineHeight = 18.sp,
    )
    // lessonStart is shown only when it differs from the water start; the lane note appears only
    // when lane is null; the booked/capacity count is always shown.
    Text(
        listOfNotNull(
            item.lessonStart?.takeIf { it != item.startTime }?.let { "тренировка с $it" },
            "вода ${item.startTime}${item.endTime?.let { "–$it" }.orEmpty()}",
            "дорожка не указана".takeIf { item.lane == null },
            "записано ${item.booked}/${item.capacity}",
        ).joinToString(" · "),
        color = neutral700,
        fontSize = 13.sp,
        lineHeight = 17.sp,
    )
    // The move and cancel notes are independent, so a lesson that is both moved and canceled shows
    // both.
    if (item.moved) {
        Text(
            "Перенесена с ${item.movedFromLabel ?: "другого времени"}." +
                item.moveReason?.trim()?.takeIf { it.isNotEmpty() }?.let { " Причина: $it" }.orEmpty(),
            modifier = Modifier.padding(top = 4.dp),
            color = cyan700,
            fontSize = 13.sp,
            fontStyle = FontStyle.Italic,
            lineHeight = 17.sp,
        )
    }
    if (item.canceled) {
        Text(
            "Отменена." +
                item.cancelReason?.trim()?.takeIf { it.isNotEmpty() }?.let { " Причина: $it" }.orEmpty(),
            modifier = Modifier.padding(top = 4.dp),
            color = magenta700,
            fontSize = 13.sp,
            fontStyle = FontStyle.Italic,
            lineHeight = 17.sp,
        )
    }
}

// A session that was moved away from this slot: struck-through group name, where it went,
// an optional cancellation note and the coach.
@Composable
private fun SpotAway(away: PoolWeekMovedAway) {
    Text(
        away.groupName,
        style = MaterialTheme.typography.titleSmall,
        color = neutral600,
        textDecoration = TextDecoration.LineThrough,
    )
    // Without a target label a generic phrase completes the sentence, and a blank reason adds
    // nothing.
    val target = away.movedToLabel ?: "другое время"
    val movedReason = away.moveReason?.trim()?.takeIf { it.isNotEmpty() }?.let { " Причина: $it" }.orEmpty()
    Text(
        "Здесь была — перенесена на $target.$movedReason",
        modifier = Modifier.padding(top = 2.dp),
        fontSize = 13.sp, lineHeight = 17.sp,
        color = neutral700, fontStyle = FontStyle.Italic,
    )
    // Only the status string "canceled" adds the after-move cancellation line.
    if (away.status == "canceled") {
        val cancelReason = away.cancelReason?.trim()?.takeIf { it.isNotEmpty() }?.let { " Причина: $it" }.orEmpty()
        Text(
            "После переноса отменена.$cancelReason",
            fontSize = 13.sp, lineHeight = 17.sp,
            color = magenta700, fontStyle = FontStyle.Italic,
        )
    }
    // The coach line appears only for a non-blank name.
    away.coachName?.takeIf { it.isNotBlank() }?.let {
        Text(it, fontSize = 13.sp, lineHeight = 17.sp, color = neutral700)
    }
}

/**
 * Header of the change list: a kicker with the count, the mode toggle and, in whole-week mode, the
 * week title plus one chip per day; the ChangeRow entries follow as separate lazy items.
 */
@Composable
private fun LazyItemScope.lanesWindowItem(
    state: PoolWeekState,
    data: PoolWeekResponse,
    changes: List<WeekChange>,
    week: PoolWeekViewModel,
    onOpenDay: (PoolWeekDay) -> Unit,
    day: String,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = PoolScreenPadding),
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            // The count is appended only when there is at least one change.
            SectionKicker(
                text = (if (state.wholeWeek) "Изменения недели" else "Изменения дня") +
                    if (changes.isNotEmpty()) " · ${changes.size}" else "",
                modifier = Modifier.weight(1f),
            )
            // The toggle action is remembered per view model, so recomposition keeps the same
            // callback.
            PoolButton(
                text = if (state.wholeWeek) "только этот день" else "вся неделя",
                onClick = remember(week) { toggleWholeWeekAction(week) },
                variant = PoolButtonVariant.Ghost,
                small = true,
            )
        }

        if (state.wholeWeek) {
            Text(
                text = weekTitle(data.from, data.to),
                fontSize = 13.sp,
                lineHeight = 17.sp,
                color = Neutral700,
                modifier = Modifier.padding(bottom = 6.dp),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(bottom = 6.dp),
            ) {
                // The chip for the day being shown is Primary and the others Secondary; tapping
                // passes the PoolWeekDay up, and lanesWindow forwards only its date to onOpenDay.
                data.days.forEach { d ->
                    val label = "${weekdayShort(d.weekday)} ${dayNumber(d.date)}"
                    PoolButton(
                        text = label,
                        onClick = remember(onOpenDay, d) { { onOpenDay(d) } },
                        variant = if (d.date == day) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        small = true,
                    )
                }
            }
        }

        // The empty-list message changes its wording with the mode.
        if (changes.isEmpty()) {
            Text(
                text = "Отмен, переносов и подмен " + (if (state.wholeWeek) "на этой неделе" else "в этот день") + " нет — всё идёт по расписанию.",
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
                color = Neutral700,
            )
        }
    }
}

// Spots shown in one grid cell: spots pinned to this lane win; otherwise spots without a lane
// are handed out, by rank, to the lanes that no pinned spot occupies in this row.
private fun spotsAt(
    spots: List<WeekSpot>,
    rows: List<TimeRow>,
    rowIndex: Int,
    lane: Int,
    lanes: List<Int>,
): List<WeekSpot> {
    // inRow holds every spot whose row range covers this row, so a long spot appears in each row
    // it spans.
    val inRow = spots.filter { rowIndex in rowsOfSpot(rows, it) }
    val fixed = inRow.filter { it.lane != null }
    // A pinned spot covers lanes from lane up to, but not including, lane + span, with a span of 0
    // or less treated as 1; lane 2 with span 2 covers lanes 2 and 3.
    val here = fixed.filter { lane in it.lane!! until it.lane + it.span.coerceAtLeast(1) }
    if (here.isNotEmpty()) {
        return here.sortedBy { it.rank }
    }
    // Example with lanes 1..4 and one spot pinned to lane 2 with span 2: busy is {2, 3} and free
    // is [1, 4]. Floating spots sorted by rank then go first to lane 1 and second to lane 4, and a
    // third is not shown in this row.
    val busy = fixed.flatMap { it.lane!! until it.lane + it.span.coerceAtLeast(1) }.toSet()
    val free = lanes.filter { it !in busy }
    val floating = inRow.filter { it.lane == null }.sortedBy { it.rank }
    val index = free.indexOf(lane)
    // Each free lane gets at most one floating spot, picked by the lane's position in free.
    return if (index >= 0 && index < floating.size) listOf(floating[index]) else emptyList()
}

// Rows covered by a spot; without an end time a spot lasts 45 minutes.
private fun rowsOfSpot(rows: List<TimeRow>, spot: WeekSpot): IntRange {
    val first = rowOfTime(rows, spot.startTime)
    // A spot with a null kind always takes just its start row.
    if (spot.kind == null) {
        return first..first
    }
    val t = spot.endTime
    val end = if (t != null) {
        // The end is parsed as HH:mm, with a missing or non-numeric part read as 0; only the first
        // two characters after the colon count.
        val p = t.split(':')
        (p.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (p.getOrNull(1)?.take(2)?.toIntOrNull() ?: 0)
    } else {
        // Without an end, the 45 minutes run from the start row's boundary, not from the spot's
        // own start time.
        rows[first].minutes + 45
    }
    var last = first
    // A later row is covered when it starts before the end. With rows at 07:00, 08:00, 09:00 and
    // 10:00, a spot from 07:30 to 09:15 starts in row 0; its end is 555 minutes, and rows at 480
    // and 540 start before it but 600 does not, so it covers rows 0..2.
    rows.forEachIndexed { i, row ->
        if (i > first && row.minutes < end) {
            last = i
        }
    }
    return first..last
}

// Index of the last row starting at or before the given "HH:mm" time.
private fun rowOfTime(rows: List<TimeRow>, time: String): Int {
    val parts = time.split(':')
    // Example: "09:40" gives 580 minutes, and with rows at 540 and 600 the last row starting at or
    // before 580 is the 540 one. A time before every row stays at index 0.
    val minutes = (parts.getOrNull(0)?.toIntOrNull() ?: 0) * 60 +
        (parts.getOrNull(1)?.take(2)?.toIntOrNull() ?: 0)
    var index = 0
    rows.forEachIndexed { i, row ->
        if (minutes >= row.minutes) {
            index = i
        }
    }
    return index
}

/**
 * Legend under the grid: a flow row of legend tags, then a hint that tapping a cell shows its
 * details.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun WeekLegend() {
    Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 10.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            content = ComposableSingletonsPoolWeekScreenKt.legendTags,
        )
        Text("Нажмите на клетку — там группа, кто ведёт, причина отмены или переноса.",
            modifier = Modifier.padding(top = 8.dp), color = Neutral600, fontSize = 13.sp, lineHeight = 17.sp)
    }
}

// Dialog for one week cell: lists the sessions in it and lets the user open each one.
@Composable
fun WeekCellDialog(
    cell: WeekCell,
    onClose: () -> Unit,
    onOpenSession: (sessionId: String, dateIso: String?) -> Unit,
) {
    val day = formatDate(cell.date)
    // The weekday index is clamped to 0..7 before WEEKDAYS is read, and the name is capitalised
    // for the title, which ends with the row start time.
    val wd = WEEKDAYS[weekdayOf(cell.date).coerceIn(0, 7)].replaceFirstChar { it.uppercase() }
    val title = "$wd, $day · ${cell.from}"
    PoolDialog(
        title = title,
        onClose = onClose,
        footer = {
            PoolButton(
                label = "Закрыть",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary,
            )
        },
    ) {
        // Content is capped at 460.dp and scrolls, so a cell with many spots keeps the dialog
        // bounded.
        Column(
            modifier = Modifier
                .heightIn(max = 460.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                text = "дорожка ${cell.lane}",
                color = neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(10.dp))
            // A spot may hold a lesson, a moved-away entry or both, and each part that is present
            // gets its own block and button.
            cell.here.forEach { s ->
                s.item?.let { it ->
                    SpotItem(it)
                    // onClose runs before navigation, so the dialog is dismissed first; the
                    // lesson's own day is passed as the date.
                    PoolButton(
                        label = "Открыть ведомость",
                        onClick = {
                            onClose()
                            onOpenSession(it.sessionId, it.date.take(10))
                        },
                        variant = PoolButtonVariant.Ghost,
                        full = true,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                s.away?.let { away ->
                    SpotAway(away)
                    // A moved-away entry opens its session at movedToDate and passes null when
                    // that date is unknown.
                    PoolButton(
                        label = "Открыть на новом месте",
                        onClick = {
                            onClose()
                            onOpenSession(away.sessionId, away.movedToDate?.take(10))
                        },
                        variant = PoolButtonVariant.Ghost,
                        full = true,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
