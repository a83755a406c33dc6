/*
 * Reply to clearing a chat, with the number cleared, zero by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatClearResponse(
    val ok: Boolean = true,
    val cleared: Int = 0,
)
