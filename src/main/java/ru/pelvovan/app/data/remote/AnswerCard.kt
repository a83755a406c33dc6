/*
 * Structured answer card decoded from the server. It holds heading strings, an optional verdict, a
 * tone and a who line, plus lists of facts, result rows, actions and follow-up questions. Each
 * list is empty when its key is absent, so a sparse card still decodes.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnswerCard(
    val intent: String = "",
    val topic: String = "",
    val title: String = "",
    val verdict: String? = null,
    val tone: String = "",
    val who: String = "",
    val facts: List<AnswerFact> = emptyList(),
    val rows: List<SearchHit> = emptyList(),
    val actions: List<AnswerAction> = emptyList(),
    val ask: List<AnswerAsk> = emptyList(),
)
