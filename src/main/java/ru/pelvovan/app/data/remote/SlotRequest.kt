/*
 * Schedule slot to create. Weekday and time are required; duration, lane, kind and share are
 * optional.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SlotRequest(
    val weekday: Int,
    val time: String,
    @SerialName("duration_min") val durationMin: Int? = null,
    val lane: Int? = null,
    val kind: String? = null,
    val share: Boolean? = null,
)
