/*
 * Reply to a comment: the saved comment text, if any, and a notified flag.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CommentResponse(
    val comment: String? = null,
    val notified: Boolean = false,
)
