package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A child the coach asked to add: the form's fields plus the admin's decision. */
@Serializable
data class CoachRequestItem(
    val id: String,
    val status: String = "",
    @SerialName("status_label") val statusLabel: String? = null,
    val who: String = "",
    val phone: String? = null,
    @SerialName("parent_name") val parentName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("birth_date") val birthDate: String? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("requested_group_name") val requestedGroupName: String? = null,
    val comment: String? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("review_note") val reviewNote: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
    @SerialName("reviewed_by_name") val reviewedByName: String? = null,
    @SerialName("can_fix") val canFix: Boolean = false,
)
