package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoachBusyCalendar(
    val id: String,
    val url: String = "",
    @SerialName("synced_at") val syncedAt: String? = null,
    val error: String? = null,
)
