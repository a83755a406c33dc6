/*
 * Created invite: a required id, url and text defaulting to empty, and optional phone and expiry.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuardianInviteCreated(
    val id: String,
    val url: String = "",
    val text: String = "",
    val phone: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)
