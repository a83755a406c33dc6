/*
 * Team chat message: id, body, a mine flag, an optional author role and name, and the creation
 * time, each with a default when missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatTeamMessage(
    val id: String = "",
    val body: String = "",
    val mine: Boolean = false,
    @SerialName("author_role") val authorRole: String? = null,
    @SerialName("author_name") val authorName: String? = null,
    @SerialName("created_at") val createdAt: String = "",
)
