/*
 * Body for updating a profile.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so a request can carry any subset;
 * current_password and refresh_token travel alongside the edited fields.
 */
@Serializable
data class ProfileRequest(
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val email: String? = null,
    val phone: String? = null,
    @SerialName("current_password") val currentPassword: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
)
