package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnswerCard(
    val intent: String = "",
    val topic: String? = null,
    val title: String = "",
    val verdict: String? = null,
    val tone: String? = null,
    val who: String? = null,
    val facts: List<AnswerFact> = emptyList(),
    val rows: List<String> = emptyList(),
    val actions: List<AnswerAction> = emptyList(),
    val ask: AnswerAsk? = null,
)
