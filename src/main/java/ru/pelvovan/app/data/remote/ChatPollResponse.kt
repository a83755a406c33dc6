/*
 * Poll reply with chat messages and an optional read_pos string, which is null when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatPollResponse(
    val items: List<ChatMessage> = emptyList(),
    @SerialName("read_pos") val readPos: String? = null,
)
