package ru.pelvovan.app.ui.admin.sections

import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import ru.pelvovan.app.core.design.today

// ISO weekday number of today's date, falling back to Monday (1) if the date cannot be parsed.
private fun todayWeekday(): Int = runCatching {
    // Parsing needs an ISO yyyy-MM-dd string; isoDayNumber runs from 1 (Monday) to 7 (Sunday).
    LocalDate.parse(today()).dayOfWeek.isoDayNumber
}.getOrDefault(1)
