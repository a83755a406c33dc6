/*
 * Converts between "HH:mm" text and a 24-hour TimePickerState. rememberTimeChoice parses its input
 * through parseTime; asText and timeText format the other way with zero padding.
 */
package ru.pelvovan.app.core.design

import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable

@Composable
fun rememberTimeChoice(
    initial: String?,
    fallback: String,
): TimePickerState {
    // If initial is "25:00" it fails the range check, so a fallback of "9:30" yields 9:30; if both
    // fail, the picker starts at 16:00.
    val (hour, minute) = parseTime(initial) ?: parseTime(fallback) ?: (16 to 0)
    return rememberTimePickerState(hour, minute, is24Hour = true)
}

fun TimePickerState.asText(): String = timeText(hour, minute)

fun timeText(
    hour: Int,
    minute: Int,
): String {
    val hh = if (hour < 10) "0$hour" else "$hour"
    val mm = if (minute < 10) "0$minute" else "$minute"
    return "$hh:$mm"
}

/**
 * "07:45:00" gives 7 and 45, because extra parts are ignored and only two minute digits are read;
 * "7:5x" returns null.
 */
private fun parseTime(value: String?): Pair<Int, Int>? {
    if (value == null) return null
    val parts = value.split(":")
    if (parts.size < 2) return null
    val hour = parts[0].toIntOrNull() ?: return null
    val minute = parts[1].take(2).toIntOrNull() ?: return null
    if (hour !in 0..23 || minute !in 0..59) return null
    return hour to minute
}
