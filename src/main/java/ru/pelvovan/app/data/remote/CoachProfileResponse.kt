/*
 * Models a coach-profile payload decoded with kotlinx.serialization; keys missing from the JSON
 * fall back to null or to empty defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The draft, specializations and personal fields are never null, so callers can read them without
 * checks even when the server omits them.
 */
@Serializable
data class CoachProfileResponse(
    val profile: CoachProfileData? = null,
    @SerialName("profile_updated_at") val profileUpdatedAt: String? = null,
    val pending: CoachProfilePending? = null,
    @SerialName("last_decision") val lastDecision: CoachProfileDecision? = null,
    val draft: CoachProfileData = CoachProfileData(),
    val specializations: Map<String, String> = emptyMap(),
    val personal: CoachPersonal = CoachPersonal(),
)
