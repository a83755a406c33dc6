/*
 * One page of branch messages, with a has_more flag that defaults to false and an optional
 * read_pos string.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatBranchPage(
    val items: List<ChatMessage> = emptyList(),
    @SerialName("has_more") val hasMore: Boolean = false,
    @SerialName("read_pos") val readPos: String? = null,
)
