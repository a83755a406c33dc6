/*
 * Decodes shift status, treating a missing on_shift key as false and a missing started_at key as
 * null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShiftState(
    @SerialName("on_shift") val onShift: Boolean = false,
    @SerialName("started_at") val startedAt: String? = null,
)
