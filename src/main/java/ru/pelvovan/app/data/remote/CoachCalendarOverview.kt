/*
 * Coach calendar settings: an optional subscription link, a list of busy calendars, and an
 * allow_over_busy flag that is false by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoachCalendarOverview(
    val link: CoachCalendarLink? = null,
    val busy: List<CoachBusyCalendar> = emptyList(),
    @SerialName("allow_over_busy") val allowOverBusy: Boolean = false,
)
