/*
 * One coach chat row: id, name, optional athlete id and name, the last message text and time, and
 * a waiting flag. Every field has a default, so partial JSON decodes.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatCoachRow(
    val id: String = "",
    val name: String = "",
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("athlete_name") val athleteName: String? = null,
    @SerialName("last_text") val lastText: String? = null,
    @SerialName("last_at") val lastAt: String? = null,
    val waiting: Boolean = false,
)
