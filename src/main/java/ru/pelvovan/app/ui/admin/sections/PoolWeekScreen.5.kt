package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.data.remote.PoolWeekItem
import ru.pelvovan.app.data.remote.PoolWeekMovedAway
import ru.pelvovan.app.data.remote.PoolWeekResponse

// Spots shown for a single day: the week's lessons on that date, then the moved-away
// entries on that date.
private fun daySpots(week: PoolWeekResponse, date: String): List<WeekSpot> = buildList {
    // Only the first ten characters are compared, so anything after the date part is ignored.
    week.items.filter { it.date.take(10) == date }.forEach { it ->
        add(WeekSpot(it.startTime, it.endTime, it.kind, it.lane, it.span, item = it))
    }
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
    // Rows are sorted as strings by date, then time. Ties keep their insertion order because
    // sortedWith is stable.
    return buildList {
        // «day» задан — берём изменения только на этот день, иначе по всей неделе.
        for (it in week.items) {
            if (day != null && it.date.take(10) != day) continue
            val time = it.lessonStart ?: it.startTime
            val date = it.date.take(10)
            // Each flag is checked on its own, so one lesson can add up to three changes.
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
            // Without a day, a moved-away entry whose session is also in items is skipped, because
            // that session already adds its rows in the loop above.
            val goesHere = if (day != null) it.date.take(10) == day else it.sessionId !in shown
            if (!goesHere) continue
            // If movedToDate is null, the second date is the original date.
            add(WeekChange(it.sessionId, it.date.take(10), it.movedToDate?.take(10) ?: it.date.take(10),
                it.lessonStart ?: it.startTime, it.groupName,
                "перенесена на ${it.movedToLabel ?: "другую неделю"}",
                it.moveReason, RowStatus.Info))
        }
    }.sortedWith(compareBy({ it.date }, { it.time }))
}
