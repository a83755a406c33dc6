/*
 * One coach line with current profile, pending changes and personal settings.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * user_id is required; personal defaults to a fresh CoachPersonal() when absent, so it is never
 * null, unlike profile and pending.
 */
@Serializable
data class PoolCoachRow(
    @SerialName("user_id") val userId: String,
    val name: String = "",
    val phone: String? = null,
    val profile: CoachProfileData? = null,
    val pending: CoachProfilePending? = null,
    val personal: CoachPersonal = CoachPersonal(),
    @SerialName("profile_updated_at") val profileUpdatedAt: String? = null,
)
