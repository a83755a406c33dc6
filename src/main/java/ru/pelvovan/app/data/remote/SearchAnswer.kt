package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ответ поиска на вопрос [q]: карточки-ответы и найденное по видам. */
@Serializable
data class SearchAnswer(
    val q: String = "",
    val groups: List<SearchGroup> = emptyList(),
    val cards: List<AnswerCard> = emptyList(),
)
