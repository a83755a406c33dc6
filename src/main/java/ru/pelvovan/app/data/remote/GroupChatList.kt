/*
 * Group chat list reply: GroupChatItem entries, empty when the key is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GroupChatList(
    val items: List<GroupChatItem> = emptyList(),
)
