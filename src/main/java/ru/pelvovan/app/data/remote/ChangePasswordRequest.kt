/*
 * Password change body: current and new_password are required, while refresh_token is optional and
 * null by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val current: String,
    @SerialName("new_password") val newPassword: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
)
