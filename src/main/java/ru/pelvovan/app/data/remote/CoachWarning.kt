package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoachWarning(
    @SerialName("notification_id") val notificationId: String,
    @SerialName("session_id") val sessionId: String? = null,
    val body: String = "",
    val late: Boolean = false,
    @SerialName("notification_ids") val notificationIds: List<String> = emptyList(),
)
