/*
 * Coach profile form fields, sent inside CoachProfileRequest and returned inside
 * CoachProfilePending.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Text fields default to "" and birth date and photo fields to null, so partial JSON still
 * decodes; experienceYears is text, not a number.
 */
@Serializable
data class CoachProfileData(
    @SerialName("full_name") val fullName: String = "",
    val title: String = "",
    val motto: String = "",
    val bio: String = "",
    @SerialName("birth_date") val birthDate: String? = null,
    @SerialName("photo_attachment_id") val photoAttachmentId: String? = null,
    @SerialName("photo_url") val photoUrl: String? = null,
    val education: List<CoachEducation> = emptyList(),
    val specializations: List<String> = emptyList(),
    @SerialName("experience_years") val experienceYears: String = "",
    val qualifications: String = "",
    @SerialName("stroke_mastery") val strokeMastery: String = "",
)
