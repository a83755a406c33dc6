/*
 * Page of peer chat messages, empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatPeerPage(
    val items: List<ChatPeerMessage> = emptyList(),
)
