/*
 * Button on an answer card: its label, a primary flag and the SearchTarget it points to.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnswerAction(
    val label: String = "",
    val primary: Boolean = false,
    val target: SearchTarget = SearchTarget(),
)
