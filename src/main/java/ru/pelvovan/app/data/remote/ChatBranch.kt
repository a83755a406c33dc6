/*
 * One chat branch in a list: kind, optional athlete id, title and unread count, plus the optional
 * text and time of the last message.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatBranch(
    val kind: String = "",
    @SerialName("athlete_id") val athleteId: String? = null,
    val title: String = "",
    val unread: Int = 0,
    @SerialName("last_text") val lastText: String? = null,
    @SerialName("last_at") val lastAt: String? = null,
)
