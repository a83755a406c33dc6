/*
 * Body a coach sends to add a child, with contact, name, birth and group fields.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * phone, parentName, lastName and firstName have no default and must be given; birthDate and
 * birthYear are separate optional fields, and consentConfirmed is false unless set.
 */
@Serializable
data class CoachSignupRequest(
    val phone: String,
    @SerialName("parent_name") val parentName: String,
    @SerialName("last_name") val lastName: String,
    @SerialName("first_name") val firstName: String,
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("birth_date") val birthDate: String? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("consent_confirmed") val consentConfirmed: Boolean = false,
    val comment: String? = null,
    @SerialName("start_date") val startDate: String? = null,
)
