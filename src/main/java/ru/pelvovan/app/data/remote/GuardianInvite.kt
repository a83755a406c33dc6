/*
 * Guardian invite: id, nullable name and phone, an expiry string and athlete id; id and athleteId
 * default to empty strings.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuardianInvite(
    val id: String = "",
    val name: String? = null,
    val phone: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("athlete_id") val athleteId: String = "",
)
