package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SearchAnswer(
    val hits: List<SearchHit> = emptyList(),
    val cards: List<AnswerCard> = emptyList(),
    val intent: String? = null,
)
