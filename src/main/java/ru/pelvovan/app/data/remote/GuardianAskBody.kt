/*
 * Guardian ask body; every field is nullable, so it can name the child by athleteId or by phone,
 * names and birth date.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuardianAskBody(
    @SerialName("athlete_id") val athleteId: String? = null,
    val phone: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("birth_date") val birthDate: String? = null,
)
