/*
 * Serializable request body that holds only the reply text, under the key text.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReviewReplyRequest(
    val text: String,
)
