/*
 * Reply with ok, true by default, and an optional id.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatToCoachResponse(
    val ok: Boolean = true,
    val id: String? = null,
)
