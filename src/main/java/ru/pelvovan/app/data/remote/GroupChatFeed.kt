/*
 * A group chat's header, its messages, and canWrite, which is false unless sent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupChatFeed(
    val group: GroupChatItem? = null,
    val items: List<GroupChatMessage> = emptyList(),
    @SerialName("can_write") val canWrite: Boolean = false,
)
