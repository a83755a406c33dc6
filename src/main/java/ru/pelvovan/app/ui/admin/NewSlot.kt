package ru.pelvovan.app.ui.admin

/** Тренировка новой группы: день недели (1 — понедельник … 7 — воскресенье) и время «чч:мм». */
data class NewSlot(val weekday: Int, val time: String)

private val WEEKDAY_SHORT = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")

/** «2016–2017» — годы рождения группы; пусто, если лет нет. */
fun yearsTitle(years: Set<Int>): String {
    if (years.isEmpty()) return ""
    val first = years.min()
    val last = years.max()
    return if (first == last) "$first" else "$first–$last"
}

/** «пн, чт 17:00» — дни и время тренировок; пусто, если тренировок нет. */
fun slotsTitle(slots: List<NewSlot>): String =
    slots.groupBy { it.time }.entries.joinToString("; ") { (time, s) ->
        s.sortedBy { it.weekday }.joinToString(", ") { WEEKDAY_SHORT[(it.weekday - 1).coerceIn(0, 6)] } + " $time"
    }
