/*
 * Wrapper for client chat rows, empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatClientList(
    val items: List<ChatClientRow> = emptyList(),
)
