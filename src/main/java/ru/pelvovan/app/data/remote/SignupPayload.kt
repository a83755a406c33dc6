/*
 * Defines a JSON body for kotlinx.serialization in which every field is nullable and defaults to
 * null, with snake_case keys mapped through SerialName.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With a default Json instance, fields left at their null default are not encoded, and absent keys
 * decode to null.
 */
@Serializable
data class SignupPayload(
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("parent_name") val parentName: String? = null,
    val phone: String? = null,

    val period: String? = null,
    val amount: Int? = null,
    @SerialName("new_amount") val newAmount: Double? = null,
    val closed: Boolean? = null,
    val lessons: Int? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("guardian_request") val guardianRequest: String? = null,
)
