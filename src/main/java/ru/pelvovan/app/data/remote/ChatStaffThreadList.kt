/*
 * Staff threads reuse ChatPeerRow; items is empty by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatStaffThreadList(
    val items: List<ChatPeerRow> = emptyList(),
)
