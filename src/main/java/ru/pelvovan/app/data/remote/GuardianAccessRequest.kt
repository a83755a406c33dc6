/*
 * Guardian access request for an athlete: requester name and phone, optional text, creation and
 * expiry strings, and athlete id.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuardianAccessRequest(
    val id: String = "",
    val name: String = "",
    val phone: String? = null,
    val text: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("athlete_id") val athleteId: String = "",
)
