/*
 * Feedback body carrying a single required text field.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatFeedbackBody(
    val text: String,
)
