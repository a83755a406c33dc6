package ru.pelvovan.app.ui.admin.sections

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.data.remote.SaunaBooking

/**
 * Index 0 is empty so isoDayNumber 1..7 indexes directly.
 */
private val WEEK_SHORT = listOf("", "пн", "вт", "ср", "чт", "пт", "сб", "вс")

/** Ячейки месяца — с понедельника по воскресенье, включая дни соседних месяцев. */
private fun monthGrid(month: String): List<String> {
    val first = LocalDate.parse("$month-01")
    // Step back to Monday: a Wednesday 1st (iso 3) moves back 2 days.
    val start = first.plus(1 - first.dayOfWeek.isoDayNumber, DateTimeUnit.DAY)
    val last = first.plus(1, DateTimeUnit.MONTH).plus(-1, DateTimeUnit.DAY)
    val end = last.plus(7 - last.dayOfWeek.isoDayNumber, DateTimeUnit.DAY)
    val days = generateSequence(start) { it.plus(1, DateTimeUnit.DAY) }
        .takeWhile { it <= end }
        .map { it.toString() }
        .toList()
    return days
}

private fun weekdayOf(day: String): Int = runCatching {
    LocalDate.parse(day).dayOfWeek.isoDayNumber
}.getOrDefault(1)

/** "09:00", +2 часа → "09:00–11:00". Минуты переносим через сутки. */
private fun saunaTime(from: String, hours: Int): String {
    val parts = from.split(":").map { it.toIntOrNull() ?: 0 }
    val h = parts.getOrElse(0) { 0 }
    val m = parts.getOrElse(1) { 0 }
    // Wraps past midnight: 23:00 +2 h gives 01:00.
    val end = (h * 60 + m + hours * 60) % (24 * 60)
    fun two(n: Int) = n.toString().padStart(2, '0')
    return "${two(h)}:${two(m)}–${two(end / 60)}:${two(end % 60)}"
}

/** Заголовок выбранного дня: день недели и дата. */
private fun dayTitle(day: String): String {
    val wd = WEEK_SHORT[weekdayOf(day)].replaceFirstChar { it.uppercase() }
    return "$wd, ${day.formatDate()}"
}

private fun peopleText(b: SaunaBooking): String {
    val a = b.adults
    val k = b.kids
    return if (a != null && k != null) listOfNotNull(
        (a.takeIf { it > 0 })?.plural("взрослый", "взрослых", "взрослых"),
        (k.takeIf { it > 0 })?.plural("ребёнок", "ребёнка", "детей"),
    ).joinToString(", ")
    else "${b.people} чел."
}

/** Дни серии по правилу повтора, не позже даты окончания (для месяца — тот же день месяца). */
private fun planDays(f: SaunaForm): List<String> {
    // ISO date strings compare in date order, so plain string comparison works here.
    if (f.every.isEmpty() || f.until.isEmpty() || f.until <= f.day) return emptyList()
    val out = mutableListOf<String>()
    if (f.every == "month") {
        val first = runCatching { LocalDate.parse(f.day) }.getOrNull() ?: return emptyList()
        for (i in 0 until 14) {
            val d = runCatching { first.plus(i, DateTimeUnit.MONTH) }.getOrNull() ?: continue
            // plus(MONTH) can land on a different day when the month is shorter (e.g. from the
            // 31st), so such months are skipped.
            if (d.dayOfMonth != first.dayOfMonth) continue
            if (d.toString() > f.until) break
            out.add(d.toString())
        }
        return out
    }
    // With no weekdays chosen, the start day's own weekday is used.
    val wds = f.weekdays.ifEmpty { setOf(weekdayOf(f.day)) }
    val monday = shiftDays(f.day, 1 - weekdayOf(f.day))
    var d = f.day
    var guard = 0
    // The guard stops the loop after 400 days even if until is far off.
    while (d <= f.until && guard++ < 400) {
        if (f.every == "day") out.add(d)
        else if (weekdayOf(d) in wds) {
            // Week parity is counted from the Monday of the start week, so "2weeks" keeps the
            // start week and every other week after it.
            val week = (LocalDate.parse(d).toEpochDays() - LocalDate.parse(monday).toEpochDays()) / 7
            if (f.every != "2weeks" || week % 2 == 0L) out.add(d)
        }
        d = shiftDays(d, 1)
    }
    return out
}
