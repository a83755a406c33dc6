/*
 * Decodes a sessions payload where items must be present, while an absent calendar_events key
 * yields an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionsResponse(
    val items: List<Session>,
    @SerialName("calendar_events") val calendarEvents: List<CalendarEvent> = emptyList(),
)
