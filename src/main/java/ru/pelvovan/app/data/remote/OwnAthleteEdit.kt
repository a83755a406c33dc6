/*
 * Edit of one's own athlete. Every field is nullable with a null default, so an edit object can
 * carry any subset of the name and birth fields.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OwnAthleteEdit(
    val name: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("birth_date") val birthDate: String? = null,
)
