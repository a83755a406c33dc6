/*
 * Message body in which target and text are required; group and athlete ids are optional.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageRequest(
    val target: String,
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("athlete_id") val athleteId: String? = null,
    val text: String,
)
