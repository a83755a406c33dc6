/*
 * Weekly group slot with weekday, times, lane and kind.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * take(5) returns a shorter startTime whole, so the empty default shows as empty; durationMin is
 * 45 when absent.
 */
@Serializable
data class GroupSlot(
    val id: String = "",
    val weekday: Int = 0,
    @SerialName("start_time") val startTime: String = "",
    @SerialName("end_time") val endTime: String = "",
    val lane: Int? = null,
    @SerialName("duration_min") val durationMin: Int = 45,
    val kind: String? = null,
) {
    /** Время начала для показа: "09:00" из "09:00:00". */
    val shownTime: String get() = startTime.take(5)
}
