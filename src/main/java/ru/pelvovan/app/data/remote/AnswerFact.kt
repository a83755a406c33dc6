/*
 * Labelled value line on an answer card, with a tone string for display.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnswerFact(
    val label: String = "",
    val value: String = "",
    val tone: String = "",
)
