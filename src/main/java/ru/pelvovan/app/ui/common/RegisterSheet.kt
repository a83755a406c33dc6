/*
 * Builds a Compose monthly attendance register from a RegisterResponse. Each athlete's mark for
 * each non-canceled session goes through cellOf and then shownOf, which adds restore dates, and
 * the results form one JournalRow per athlete with an attended/held total. While building rows it
 * also sums attendance over all athletes for the month percentage, then splits rows into members,
 * guests and athletes who left. One band lambda draws every group as a fixed name column plus a
 * horizontally scrolling grid, using the same session order and the same scroll state. Month
 * switching goes to the caller through onShiftMonth, and the guest and departed lists keep their
 * fold state in remembered state.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.cyan100
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.magenta100
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral100
import ru.pelvovan.app.core.design.neutral200
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.paper
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.FoldKicker
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.lessons
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.core.design.weekdayOf
import ru.pelvovan.app.core.design.weekdayShort
import ru.pelvovan.app.core.design.dayNumber
import ru.pelvovan.app.data.remote.RegisterMark
import ru.pelvovan.app.data.remote.RegisterResponse

/** «10.07» из «2026-07-10». */
private fun ddmm(iso: String): String =
    if (iso.length >= 10) "${iso.substring(8, 10)}.${iso.substring(5, 7)}" else iso

/** Вид ячейки журнала: символ, его цвет и заливка. Пустой символ — только заливка. */
private enum class Cell(val sym: String, val ink: Color, val fill: Color) {
    /**
     * Covers both the "attended" and "late" statuses, and it is the only cell counted as attended
     * in a row total.
     */
    Attended("✓", cyan700, cyan100),
    Missed("✕", magenta700, magenta100),
    MissedExcused("○", neutral700, neutral100),
    Restored("↺", cyan700, cyan100),
    /**
     * Shares Restored's ink but has a paper fill, so a booked restore looks different from a
     * finished one.
     */
    Restoring("→", cyan700, paper),
    Pending("?", neutral700, neutral100),
    /**
     * Future and None both have an empty symbol. Legend draws Future as a filled square, while
     * None has a transparent fill and leaves the cell blank.
     */
    Future("", neutral700, neutral200),
    None("", neutral700, Color.Transparent),
}

/** Место ученика в журнале: в группе, гость или ушёл. */
private enum class Place { Member, Guest, Gone }

/** Ячейка журнала: [sub] — мелкая подпись под символом (дата отработки). */
private data class Shown(val cell: Cell, val sub: String? = null)

/** Строка журнала: ученик, его место в группе, пометка, ячейки уроков и итог «был/прошло». */
private data class JournalRow(
    val name: String, val place: Place, val note: String?,
    val cells: List<Shown>, val total: String,
)

/**
 * Ячейка урока по отметке. Без отметки — будущий урок для участника группы, иначе пусто.
 * Отработка пропуска учитывается в [shownOf].
 */
private fun cellOf(mark: RegisterMark?, date: String, member: Boolean): Cell {
    /**
     * Dates are compared as strings, so the order is right only when date and today() use the same
     * zero-padded year-month-day form. A lesson dated today is not future.
     */
    val future = date > today()
    /**
     * With no mark, only a member's upcoming lesson shows as Future. A past unmarked lesson, or
     * any unmarked lesson of a guest or a departed athlete, stays blank.
     */
    if (mark == null) return if (member && future) Cell.Future else Cell.None
    return when (mark.status) {
        "attended", "late" -> Cell.Attended
        "missed", "canceled" -> when {
            // A canceled mark on an upcoming date looks like a normal future lesson. A canceled
            // mark in the past falls through to the excused check and shows as a miss.
            mark.status == "canceled" && future -> Cell.Future
            // Either flag is enough: warned = true with excused = false still gives MissedExcused.
            mark.excused || mark.warned -> Cell.MissedExcused
            else -> Cell.Missed
        }
        else -> if (future) Cell.Future else Cell.Pending
    }
}

/**
 * Ячейка с учётом отработки: отработанный пропуск подписан датой отработки,
 * записанный на отработку — стрелкой и датой.
 */
private fun shownOf(mark: RegisterMark?, date: String, member: Boolean): Shown {
    // Only misses can turn into restore cells. Attended, Pending, Future and None pass through
    // unchanged even if the mark carries restore dates.
    val base = cellOf(mark, date, member)
    if (base != Cell.Missed && base != Cell.MissedExcused) return Shown(base)
    // A finished restore takes priority over a booking. When both dates are set, the cell shows ↺
    // with the restored date, so "2026-07-15" becomes the caption "15.07".
    mark?.restoredOn?.let { return Shown(Cell.Restored, ddmm(it)) }
    // A booked restore shows its date after an arrow, for example "→15.07".
    mark?.restoreBookedOn?.let { return Shown(Cell.Restoring, "→${ddmm(it)}") }
    return Shown(base)
}

/** «Иванов Иван» → «Иванов И.» — фамилия и инициалы (не более двух). */
private fun shortName(name: String): String {
    // Splitting on single spaces and dropping blanks copes with repeated spaces between words.
    val parts = name.trim().split(' ').filter { it.isNotBlank() }
    // A one-word name is returned exactly as given, without trimming.
    if (parts.size < 2) return name
    // Keeps the first letter of at most two following words, so "Иванов Иван Петрович Сидорович"
    // gives "Иванов И. П.".
    return parts[0] + parts.drop(1).take(2).joinToString("") { " ${it.first()}." }
}

/**
 * Журнал посещаемости группы за месяц: сводка, листание месяцев, лист участников группы,
 * свёрнутые списки гостей и ушедших, легенда, подсказка и заметки тренера.
 * [onShiftMonth] получает −1 или +1.
 */
@Composable
fun RegisterSheet(
    register: RegisterResponse,
    month: String,
    onShiftMonth: (Int) -> Unit,
    hint: String? = null,
) {
    // Canceled sessions get no column. Sorting uses startsAt when present and falls back to date,
    // comparing them as strings.
    val sessions = register.sessions
        .filter { it.status != "canceled" }
        .sortedBy { it.startsAt ?: it.date }
    // Marks are looked up by "athleteId:sessionId". If two marks share a pair, associateBy keeps
    // the later one.
    val marks = register.marks.associateBy { "${it.athleteId}:${it.sessionId}" }

    // These sums cover every row, guests and departed athletes included, and feed the percentage
    // below.
    var totalAttended = 0
    var totalHeld = 0

    val rows = register.athletes.map { a ->
        var attended = 0
        // held counts lessons that took place for this athlete: attended, missed, excused,
        // restored or booked for restore. Pending, Future and blank cells are not counted.
        var held = 0
        // Cells follow the session order, so column i of every row belongs to session i. Only the
        // first ten characters of the date are passed, so a date with a time part is compared as a
        // day.
        val cells = sessions.map { s ->
            val shown = shownOf(marks["${a.id}:${s.id}"], s.date.take(10), a.member)
            val c = shown.cell
            if (c == Cell.Attended) attended++
            if (c == Cell.Attended || c == Cell.Missed || c == Cell.MissedExcused ||
                c == Cell.Restored || c == Cell.Restoring) held++
            shown
        }
        totalAttended += attended
        totalHeld += held
        // An athlete who is not a member but has planned set counts as gone. Anyone else outside
        // the group is a guest.
        val place = when {
            a.member -> Place.Member
            a.planned -> Place.Gone
            else -> Place.Guest
        }
        val note = when (place) {
            // The departed note adds the formatted leftOn date when it is known, otherwise it
            // reads just "ушёл".
            Place.Gone -> a.leftOn?.let { "ушёл ${formatDate(it)}" } ?: "ушёл"
            Place.Guest -> {
                // Дни, в которые гость был записан (кроме отменённых записей).
                val nums = sessions.mapNotNull { s ->
                    val mark = marks["${a.id}:${s.id}"]
                    // The guest note lists day numbers, in session order, for sessions where the
                    // guest has any non-canceled mark.
                    if (mark != null && mark.status != "canceled") dayNumber(s.date) else null
                }
                if (nums.isEmpty()) "гость" else "гость ${nums.joinToString(", ")}"
            }
            Place.Member -> null
        }
        // The total reads "attended/held", for example "7/9". When held is zero it shows a dash
        // instead of "0/0".
        JournalRow(
            name = shortName(a.fullName),
            place = place,
            note = note,
            cells = cells,
            total = if (held > 0) "$attended/$held" else "—",
        )
    }

    // Counts sessions dated strictly before today, so today's lesson does not yet count as passed.
    val lessonsGone = sessions.count { it.date.take(10) < today() }
    // Integer rounding half up: 7 attended of 9 held gives (700 + 4) / 9 = 78. With nothing held
    // the percentage is 0.
    val pct = if (totalHeld > 0) (totalAttended * 100 + totalHeld / 2) / totalHeld else 0
    // month is used as a year-month string, and appending "-01" gives the first day that
    // monthTitle formats.
    val monthTitle = monthTitle("$month-01").replaceFirstChar { it.uppercase() }

    Column(Modifier.fillMaxWidth()) {
        // Сводка за месяц и кнопки листания; вперёд — только до текущего месяца.
        Text(
            "${lessons(sessions.size)} в месяце · прошло $lessonsGone · посещаемость $pct%",
            Modifier.padding(horizontal = PoolScreenPadding, vertical = 4.dp),
            color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
        )
        Row(
            Modifier.padding(horizontal = PoolScreenPadding, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            PoolButton("← месяц", { onShiftMonth(-1) }, PoolButtonVariant.Ghost,
                expandToContainer = true)
            // Forward is disabled once month is not before the current year-month, compared as
            // text, so the sheet cannot move past the current month.
            PoolButton("месяц →", { onShiftMonth(1) }, PoolButtonVariant.Ghost,
                enabled = month < today().take(7), expandToContainer = true)
        }
        // With no sessions only the summary and month buttons remain. The early return skips the
        // grid, the legend, the hint and the coach notes.
        if (sessions.isEmpty()) {
            EmptyState("Тренировок в этом месяце не было", "Выберите другой месяц или другую группу.")
            return@Column
        }

        // Within each group, rows keep the athlete order of the response.
        val main = rows.filter { it.place == Place.Member }
        val guests = rows.filter { it.place == Place.Guest }
        val gone = rows.filter { it.place == Place.Gone }

        // Both folds start collapsed, and remember keeps their state across recompositions.
        var guestsOpen by remember { mutableStateOf(false) }
        var goneOpen by remember { mutableStateOf(false) }
        // Every band shares one scroll state, so the header, member, guest and departed grids
        // scroll together and their columns stay aligned.
        val hScroll = rememberScrollState()

        // Лист: слева колонка имён, справа — ячейки уроков и итог с общей горизонтальной
        // прокруткой. С шапкой — месяц над именами, дни недели и числа над ячейками.
        val band: @Composable (List<JournalRow>, Boolean) -> Unit = { list, withHead ->
            Row(Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 6.dp)) {
                // The name column has a fixed width. Its 30 dp header and 36 dp rows match the
                // heights in the scrolling column, so each name lines up with its cells.
                Column(Modifier.width(118.dp).background(Paper)) {
                    if (withHead) {
                        Box(Modifier.height(30.dp), contentAlignment = Alignment.BottomStart) {
                            Text(
                                monthTitle.uppercase(),
                                color = Cyan700,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    list.forEach { row ->
                        Column(
                            Modifier.height(36.dp).padding(end = 6.dp),
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text(
                                row.name, color = Ink, fontSize = 14.sp, lineHeight = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis, maxLines = 1,
                            )
                            row.note?.let {
                                Text(
                                    it, color = Cyan700, fontSize = 10.5.sp, lineHeight = 12.sp,
                                    fontStyle = FontStyle.Italic,
                                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                                )
                            }
                        }
                    }
                }
                // Only this column scrolls sideways, so the names stay in view.
                Column(Modifier.horizontalScroll(hScroll)) {
                    if (withHead) {
                        Row(Modifier.height(30.dp), verticalAlignment = Alignment.Bottom) {
                            // Each header column is 28 dp wide, the same as a cell, and "итог" is
                            // 46 dp like the total text, which keeps the header over the right
                            // cells.
                            sessions.forEach { s ->
                                Column(
                                    Modifier.width(28.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text(
                                        weekdayShort(weekdayOf(s.date)).uppercase(),
                                        color = Neutral700, fontSize = 9.5.sp, lineHeight = 11.sp,
                                    )
                                    Text(
                                        dayNumber(s.date),
                                        color = Ink, fontSize = 13.sp, lineHeight = 15.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                            Text(
                                "итог", Modifier.width(46.dp),
                                color = Neutral700, fontSize = 11.sp, lineHeight = 14.sp,
                                textAlign = TextAlign.End,
                            )
                        }
                    }
                    list.forEach { row ->
                        Row(Modifier.height(36.dp), verticalAlignment = Alignment.CenterVertically) {
                            row.cells.forEach { shown ->
                                val cell = shown.cell
                                Box(
                                    Modifier.size(28.dp)
                                        .clip(RoundedCornerShape(PoolCornerSmall))
                                        .background(cell.fill),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // A cell with a restore caption uses a smaller symbol so the
                                    // date fits under it in the same 28 dp box.
                                    if (shown.sub == null) {
                                        Text(cell.sym, color = cell.ink, fontSize = 15.sp, lineHeight = 18.sp)
                                    } else {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                            Text(cell.sym, color = cell.ink, fontSize = 12.sp, lineHeight = 13.sp)
                                            Text(shown.sub, color = Cyan700, fontSize = 7.5.sp, lineHeight = 9.sp)
                                        }
                                    }
                                }
                            }
                            Text(
                                row.total, Modifier.width(46.dp),
                                color = Neutral700, fontSize = 13.sp, lineHeight = 16.sp,
                                textAlign = TextAlign.End,
                            )
                        }
                    }
                }
            }
        }

        // The members band always gets the header row, even when there are no members.
        band(main, true)

        // The guest and departed sections appear only when they have rows. Their bands have no
        // header and rely on the shared scroll to line up with the members' header.
        if (guests.isNotEmpty()) {
            FoldKicker(
                "Приходили в гости", guests.size, guestsOpen,
                { guestsOpen = !guestsOpen },
            )
            if (guestsOpen) band(guests, false)
        }
        if (gone.isNotEmpty()) {
            FoldKicker(
                "Ушли из группы", gone.size, goneOpen,
                { goneOpen = !goneOpen },
            )
            if (goneOpen) band(gone, false)
        }

        FlowRow(
            Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The legend lists every Cell except None, which draws nothing.
            Legend(Cell.Attended, "был")
            Legend(Cell.Pending, "пока приходил")
            Legend(Cell.Missed, "не был")
            Legend(Cell.MissedExcused, "пропуск погашен")
            Legend(Cell.Restored, "отработан")
            Legend(Cell.Restoring, "записался отработать")
            Legend(Cell.Future, "ещё пойдёт")
        }

        // The caller's hint is shown as given, and only when it is not null.
        if (hint != null) {
            Text(
                hint,
                Modifier.padding(horizontal = PoolScreenPadding, vertical = 6.dp),
                color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
            )
        }

        // Заметки тренера к урокам месяца; без заметок секция скрыта.
        val notes = register.sessions.filter { !it.coachNote.isNullOrBlank() }
        // Notes come straight from register.sessions, so canceled sessions with a note are listed
        // too, in response order rather than the grid's sorted order.
        if (notes.isNotEmpty()) {
            SectionKicker("Сказано всей группе", Modifier.padding(horizontal = PoolScreenPadding))
            notes.forEach { s ->
                Column(Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 6.dp)) {
                    // The date line uses startsAt when present, else date.
                    Text(
                        "${weekdayShort(weekdayOf(s.date))}, ${formatDate(s.startsAt ?: s.date)}",
                        color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                    )
                    // The filter above has already removed null notes; the empty fallback only
                    // satisfies the nullable type.
                    Text(
                        s.coachNote ?: "",
                        color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
                    )
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Пункт легенды: образец ячейки (символ или цветной квадрат) и подпись. */
@Composable
private fun Legend(cell: Cell, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A blank symbol, which here means Future, is shown as a 12 dp swatch of its fill. Any
        // other cell is shown as its symbol in its ink color.
        if (cell.sym.isBlank()) {
            Box(Modifier.size(12.dp).clip(RoundedCornerShape(PoolCornerSmall)).background(cell.fill))
        } else {
            Text(cell.sym, color = cell.ink, fontSize = 12.5.sp, lineHeight = 16.sp,
                fontWeight = FontWeight.SemiBold)
        }
        // The leading space separates the label from the sample before it.
        Text(" $text", color = Neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
    }
}
