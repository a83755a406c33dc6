package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Response to a review reply. [review] holds the updated [ReviewCard]
 * when the server sends it back.
 */
@Serializable
data class ReviewReplyResponse(
    val ok: Boolean = true,
    val review: ReviewCard? = null,
)
