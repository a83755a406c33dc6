package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.WEEKDAYS
import ru.pelvovan.app.core.design.containsFolded
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.PoolScheduleItem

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
/**
 * With more than one lane, the track grows per lane, e.g. 3 gives 288.dp.
 */
private val TrackH @Composable get() = if (LocalLane.current > 1) MinTrack * LocalLane.current else MinTrack

/**
 * A missing minutes part counts as 0, e.g. "9" gives 540 and "09:30" gives 570. Non-numeric parts
 * throw.
 */
private fun minuteOf(hhmm: String): Int {
    val parts = hhmm.split(":")
    return hhmm.substringBefore(":").toInt() * 60 + parts.getOrElse(1) { "0" }.toInt()
}
/**
 * This is the inverse of `minuteOf`, e.g. 570 gives "09:30".
 */
private fun hhmmOf(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)

/** Длительность брони словами: меньше часа — «Полчаса», некратное часу — с половиной. */
private fun hoursOf(from: String, to: String): String {
    // An end before the start clamps to 0 and reads as "Полчаса". Any non-whole hour is shown as
    // ".5", e.g. 150 minutes gives "2.5 часа".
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
    // `isoDayNumber` runs 1..7 from Monday, so `WEEKDAYS` is indexed from 0 at Monday. For
    // "2024-05-14", `MonthsGen[4]` gives "мая". An impossible date throws.
    return "${WEEKDAYS[LocalDate(p[0], p[1], p[2]).dayOfWeek.isoDayNumber - 1].let { it.replaceFirstChar(Char::titlecase) }}, ${p[2]} ${MonthsGen[p[1] - 1]}"
}

private fun slotMinutes(from: String, to: String): Int = (minuteOf(to) - minuteOf(from)).coerceAtLeast(0)

// ------------------------------------------------------------------ cell ops

private data class CardLayout(
    val top: Int,
    val width: Int,
    val lane: Int,
)

private data class Cell(
    val weekday: Int,
    val from: String,
    val lane: Int,              // дорожка, куда поставить
    val here: List<PoolScheduleItem>,
)

@Composable
private fun CellDialog(
    cell: Cell,
    state: PoolScheduleState,
    viewModel: PoolScheduleViewModel,
    onClose: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var chosen by remember { mutableStateOf<Group?>(null) }
    var removing by remember { mutableStateOf<PoolScheduleItem?>(null) }
    var share by remember { mutableStateOf(true) }
    val sharable = cell.here.filter { it.lane != null }

    // Пока подтверждается удаление, показываем только этот диалог
    removing?.let { item ->
        RemoveSlotDialog(
            item,
            { removing = null },
            {
                // Confirming removal also closes the cell dialog, not just the confirmation.
                viewModel.removeSlot(item.slotId)
                onClose()
            },
        )
        return
    }

    // A blank query lists every group. A missing coach name matches as empty.
    val found = state.groups.filter {
        query.isBlank() || it.name.containsFolded(query) || (it.coachName ?: "").containsFolded(query)
    }
    // Here `cell.weekday` indexes `WEEKDAYS` directly, so it is 0-based.
    val title = WEEKDAYS[cell.weekday].replaceFirstChar { it.uppercase(Locale.ROOT) }

    PoolDialog(
        "$title, ${cell.from}",
        onClose,
        {
            PoolButton("Закрыть", onClose, PoolButtonVariant.Secondary)
            PoolButton(
                "Поставить",
                {
                    // The button is disabled until a group is picked, but `onClose` runs either
                    // way.
                    chosen?.let { group ->
                        val with = sharable.firstOrNull()
                        // Вместе с уже стоящей группой — на её дорожку
                        if (share && with != null) {
                            // The `!!` holds because `sharable` keeps only items with a lane. The
                            // group takes the first such item's lane, and sharing is on by
                            // default.
                            viewModel.putGroup(group.id, cell.weekday, cell.from, with.lane!!, true)
                        } else {
                            viewModel.putGroup(group.id, cell.weekday, cell.from, cell.lane)
                        }
                    }
                    onClose()
                },
                enabled = chosen != null,
            )
        },
    ) {
        cell.here.forEach { item ->
            PoolButton("Убрать", { removing = item }, PoolButtonVariant.Secondary)
        }
        if (sharable.isNotEmpty()) {
            BasicText(
                text = if (share) "Вместе с соседней группой" else "Отдельная дорожка",
                modifier = Modifier.clickable { share = !share },
            )
        }
        BasicTextField(value = query, onValueChange = { query = it })
        found.forEach { group ->
            BasicText(
                text = group.name + (group.coachName?.let { " · $it" } ?: ""),
                modifier = Modifier.clickable { chosen = group },
            )
        }
    }
}

private fun formatPrice(rub: Int): String =
    when {
        rub <= 0 -> "Бесплатно"
        // 3000 gives "3 тыс. ₽/ч" and 2500 stays "2500 ₽/ч". Zero or less reads as free.
        rub % 1000 == 0 -> "${rub / 1000} тыс. ₽/ч"
        else -> "$rub ₽/ч"
    }

/** Выбор формы слова по числу. */
private fun plural(n: Int, one: String, few: String, many: String): String {
    val m10 = n % 10
    val m100 = n % 100
    // Russian plural rules: 1 and 21 take `one`, 2–4 and 22 take `few`, and 11–14 and 5 take
    // `many`.
    return when {
        m10 == 1 && m100 != 11 -> one
        m10 in 2..4 && (m100 !in 12..14) -> few
        else -> many
    }
}

private fun humanCounter(occurrences: Int, time: String): String {
    val daysWord = plural(occurrences, "день", "дня", "дней")
    // For example, (5, "18:00") gives "Изо дня в день · 5 дней вперёд, 18:00".
    val timeSuffix = if (time.isEmpty()) "" else ", $time"
    return "Изо дня в день · $occurrences $daysWord вперёд$timeSuffix"
}
