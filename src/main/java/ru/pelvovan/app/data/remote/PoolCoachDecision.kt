/*
 * Body for a decision on a coach profile, with optional profile data and admin note.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PoolCoachDecision(
    val data: CoachProfileData? = null,
    @SerialName("admin_note") val adminNote: String? = null,
)
