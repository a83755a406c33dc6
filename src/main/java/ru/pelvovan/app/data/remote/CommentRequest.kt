/*
 * Body pairing an athlete id with comment text; both fields are required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommentRequest(
    @SerialName("athlete_id") val athleteId: String,
    val text: String,
)
