/*
 * Status change reply: ok defaults to true, and status may be null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupportStatusResponse(
    val ok: Boolean = true,
    val status: String? = null,
)
