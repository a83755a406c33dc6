package ru.pelvovan.app.ui.admin.sections

import kotlin.time.Clock
import kotlin.time.Instant
import ru.pelvovan.app.core.design.isoToShown
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.data.remote.PoolClosure
import ru.pelvovan.app.data.remote.PoolClosureRequest

private const val MESSAGE_MAX = 1000

private const val PREVIEW_DELAY_MS = 400L

/** Reason codes and their labels. */
private val FALLBACK_REASONS = linkedMapOf(
    "sanitary" to "Санитарный день",
    "heating" to "Работы на теплосети",
    "filters" to "Замена фильтров",
    "other" to "Другая причина",
)

/** Builds the request from the form, or null when something is missing. */
private fun ClosureForm.request(withMessage: Boolean): PoolClosureRequest? {
    if (from.isBlank() || to.isBlank()) return null
    // The "other" reason is unusable without its own text.
    if (reason == "other" && reasonText.isBlank()) return null
    // A whole day sends the bare dates; otherwise the date and time are joined with "T".
    val start = if (wholeDay) from else "${from}T$fromTime"
    val end = if (wholeDay) to else "${to}T$toTime"
    return PoolClosureRequest(
        startsAt = start,
        endsAt = end,
        reason = reason,
        reasonText = reasonText.trim().takeIf { reason == "other" && it.isNotEmpty() },
        // A blank edited message is sent as no message.
        message = if (withMessage && messageEdited) message.trim().ifEmpty { null } else null,
        notifyExisting = notify,
    )
}

/** The form's period as one line. */
private fun ClosureForm.periodText(): String = when {
    wholeDay && from == to -> from.isoToShown()
    wholeDay -> "с ${from.isoToShown()} по ${to.isoToShown()}"
    from == to -> "${from.isoToShown()} с $fromTime до $toTime"
    else -> "с ${from.isoToShown()} $fromTime по ${to.isoToShown()} $toTime"
}

/** A saved closure as one line, in the same shapes. */
private fun PoolClosure.periodText(): String {
    // A whole day is inferred only from 00:00 to 23:59 as formatted; an end at 23:58 shows with
    // times.
    val wholeDay = startsAt.formatTime() == "00:00" && endsAt.formatTime() == "23:59"
    val sameDay = startsAt.formatDate() == endsAt.formatDate()
    return when {
        wholeDay && sameDay -> startsAt.formatDate()
        wholeDay -> "${startsAt.formatDate()} — ${endsAt.formatDate()}"
        sameDay -> "${startsAt.formatDate()}, ${startsAt.formatTime()}–${endsAt.formatTime()}"
        else -> "${startsAt.formatDate()} ${startsAt.formatTime()} — " +
            "${endsAt.formatDate()} ${endsAt.formatTime()}"
    }
}

/** Whether the moment is already past; false when it can't be parsed. */
private fun String.passed(): Boolean = runCatching {
    // Instant.parse needs a full instant with an offset or Z, so a date alone or a local date-time
    // fails and counts as not passed.
    Instant.parse(this) < Clock.System.now()
}.getOrDefault(false)
