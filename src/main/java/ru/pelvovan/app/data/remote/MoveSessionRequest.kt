/*
 * New start time for a session, with an optional reason.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoveSessionRequest(
    @SerialName("starts_at") val startsAt: String,
    val reason: String? = null,
)
