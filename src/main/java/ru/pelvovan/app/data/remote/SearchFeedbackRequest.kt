/*
 * Feedback sent after a search, with a required intent and outcome.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SearchFeedbackRequest(
    val intent: String,
    val outcome: String,
)
