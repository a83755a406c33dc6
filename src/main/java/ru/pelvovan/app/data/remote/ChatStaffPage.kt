/*
 * Staff chat messages with an unread count, both with defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatStaffPage(
    val items: List<ChatMessage> = emptyList(),
    val unread: Int = 0,
)
