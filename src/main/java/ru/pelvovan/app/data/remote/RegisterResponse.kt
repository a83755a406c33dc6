/*
 * A register with an optional group and its sessions, marks and athletes; marks refer to athletes
 * and sessions through athlete_id and session_id.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponse(
    val group: GroupRef? = null,
    val sessions: List<Session> = emptyList(),
    val marks: List<RegisterMark> = emptyList(),
    val athletes: List<RegisterAthlete> = emptyList(),
)
