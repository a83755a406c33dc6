/*
 * Athlete edit body with four nullable fields: first, middle and last name, and birth year.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EditAthleteRequest(
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
)
