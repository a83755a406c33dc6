package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupportPage(
    val items: List<ChatMessage> = emptyList(),
)
