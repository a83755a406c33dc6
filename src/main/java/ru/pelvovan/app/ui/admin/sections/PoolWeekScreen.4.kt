package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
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

@Composable
private fun LanesError(text: String, onRetry: () -> Unit, padded: Boolean = true) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (padded) Modifier.padding(horizontal = PoolScreenPadding) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the message fill the free width and keeps the retry button at the row's
        // end.
        Text(text, fontSize = 13.5.sp, lineHeight = 18.sp, color = Magenta700, modifier = Modifier.weight(1f))
        PoolButton("Повторить", onClick = onRetry, variant = PoolButtonVariant.Ghost, compact = true)
    }
}

/** Заголовок недели: в пределах одного месяца — «день–дата», иначе «дата – дата». */
private fun weekTitle(from: String, to: String): String {
    val a = formatDate(from)
    val b = formatDate(to)
    // The first seven characters of an ISO date are year and month. When both ends share them, the
    // start shows only its day number.
    return if (from.take(7) == to.take(7)) "${dayNumber(from)}–$b" else "$a – $b"
}

/** Пересекается ли закрытие с днём [day]; если даты не разобрать, считаем, что пересекается. */
private fun closedOn(closure: PoolWeekClosure, day: String): Boolean = runCatching {
    // Any null from poolInstant or the closure fields throws here and is caught below, so the day
    // counts as closed.
    val from = Instant.parse(poolInstant(day, "00:00")!!)
    // The next day's midnight is an exclusive end, so the day covers exactly [00:00, next 00:00).
    val to = Instant.parse(poolInstant(shiftDays(day, 1), "00:00")!!)
    // Strict comparisons mean a closure ending exactly at midnight does not mark the following
    // day.
    Instant.parse(closure.startsAt!!) < to && Instant.parse(closure.endsAt!!) > from
}.getOrDefault(true)

/** Пометки под днём: закрытия бассейна и выход дня за горизонт расписания. */
@Composable
private fun DayNotes(week: PoolWeekResponse, day: String) {
    // Each closure touching the day gets its own note. A multi-day closure repeats under every day
    // it covers.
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
