/*
 * Wrapper for chat messages; items is empty when missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatResponse(val items: List<ChatMessage> = emptyList())
