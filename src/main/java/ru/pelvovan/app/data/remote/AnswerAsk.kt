package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnswerAsk(
    val text: String = "",
    val options: List<String> = emptyList(),
)
