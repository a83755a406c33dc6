/*
 * Body for creating a closure.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * starts_at, ends_at and reason are required; reason_text and message are optional, and
 * notify_existing defaults to false.
 */
@Serializable
data class PoolClosureRequest(
    @SerialName("starts_at") val startsAt: String,
    @SerialName("ends_at") val endsAt: String,
    val reason: String,
    @SerialName("reason_text") val reasonText: String? = null,
    val message: String? = null,
    @SerialName("notify_existing") val notifyExisting: Boolean = false,
)
