package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.lazy.LazyListScope
import ru.pelvovan.app.core.design.FoldKicker
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.core.design.weekdayOf
import ru.pelvovan.app.core.design.weekdayShort

// Сворачиваемый заголовок дорожек на день: "Дорожки на <день недели> dd.MM", с меткой "сегодня" для текущего дня.
private fun LazyListScope.laneDayHeader(
  day: String,
  open: Boolean,
  week: PoolWeekViewModel,
) {
  item {
    // Day is read as yyyy-MM-dd: characters 8–9 give the day and 5–6 the month. A shorter string
    // yields empty parts rather than an exception.
    FoldKicker(
      "Дорожки на ${weekdayShort(weekdayOf(day))} ${day.drop(8).take(2)}.${day.drop(5).take(2)}",
      0,
      open,
      week::dayToggle,
      "сегодня".takeIf { day == today() },
      dense = false,
    )
  }
}

// Одна строка сетки на каждый интервал времени; клик по ячейке отдаёт WeekCell с днём, началом интервала и дорожкой.
private fun LazyListScope.laneRow(
  rows: List<TimeRow>, lanes: List<PoolLaneDto>, spots: List<PoolSpotDto>, focus: String?,
  onCell: (WeekCell) -> Unit, day: String,
) {
  items(rows.size) { index ->
    val row = rows[index]
    // Each click carries this row's start time, so every lane cell in the row reports the same
    // interval.
    WeekGridRow(row, index, rows, lanes, spots, focus, { lane, here -> onCell(WeekCell(day, rows[index].from, lane, here)) })
  }
}
