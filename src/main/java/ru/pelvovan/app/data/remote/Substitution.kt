/*
 * One coach substitution for a session, as the server lists it.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id and session_id are required. The target coach id and name stay null when absent, while the
 * source coach name defaults to empty text.
 */
@Serializable
data class Substitution(
    val id: String,
    @SerialName("session_id") val sessionId: String,
    val date: String = "",
    @SerialName("starts_at") val startsAt: String = "",
    @SerialName("group_name") val groupName: String = "",
    @SerialName("from_coach_id") val fromCoachId: String? = null,
    @SerialName("from_coach_name") val fromCoachName: String = "",
    @SerialName("to_coach_id") val toCoachId: String? = null,
    @SerialName("to_coach_name") val toCoachName: String? = null,
    val status: String = "",
)
