/*
 * Page of support chat messages with an optional client and thread status; fields missing from the
 * serialized input decode as an empty list or null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupportThreadPage(
    val items: List<ChatMessage> = emptyList(),
    val client: SupportClient? = null,
    val thread: SupportThreadStatus? = null,
)
