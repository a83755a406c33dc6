/*
 * Wrapper for peer chat rows, empty when items is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatPeerList(
    val items: List<ChatPeerRow> = emptyList(),
)
