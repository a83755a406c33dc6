/*
 * Login token reply. Both tokens, the role and the user id are required, and password_is_default
 * defaults to false when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokensResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    val role: String,
    @SerialName("user_id") val userId: String,
    @SerialName("password_is_default") val passwordIsDefault: Boolean = false,
)
