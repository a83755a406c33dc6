/*
 * Current user profile. The id and role fields have no defaults, so a body lacking either fails to
 * decode. The roles, names, phone, email and default-password flag all fall back to empty values.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val id: String,
    val role: String,
    val roles: List<String> = emptyList(),
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("full_name") val fullName: String = "",
    val phone: String = "",
    val email: String? = null,
    @SerialName("password_is_default") val passwordIsDefault: Boolean = false,
)
