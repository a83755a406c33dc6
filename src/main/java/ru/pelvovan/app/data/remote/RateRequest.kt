/*
 * Body that rates a session; session_id and rating are required, text optional.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RateRequest(
    @SerialName("session_id") val sessionId: String,
    val rating: Int,
    val text: String? = null,
)
