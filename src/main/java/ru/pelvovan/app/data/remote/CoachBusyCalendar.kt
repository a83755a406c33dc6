/*
 * An attached busy calendar: a required id, plus title, url and status, with last_error,
 * events_count and last_sync_at mapped to camelCase fields.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoachBusyCalendar(
    val id: String,
    val title: String = "",
    val url: String = "",
    val status: String = "",
    @SerialName("last_error") val lastError: String? = null,
    @SerialName("events_count") val eventsCount: Int = 0,
    @SerialName("last_sync_at") val lastSyncAt: String? = null,
)
