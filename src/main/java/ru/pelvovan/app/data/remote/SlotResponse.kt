/*
 * Result of adding a slot: sessions created and a notified count, both zero by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SlotResponse(
    @SerialName("sessions_created") val sessionsCreated: Int = 0,
    val notified: Int = 0,
)
