/*
 * One request record as the server returns it: its kind and status, who filed it, the athlete and
 * group it concerns, and extra payload, receipt and twin data.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; kind, who and status default to empty strings, the flags by_coach,
 * has_twins and asks_first_month default to false, and every other field stays null when absent.
 * twins is a nullable list, so null and an empty list are distinct values. Dates and times such as
 * starts_at and created_at are kept as raw strings and are not parsed here.
 */
@Serializable
data class PoolRequest(
    val id: String,
    val kind: String = "",
    val who: String = "",
    @SerialName("by_coach") val byCoach: Boolean = false,
    val absence: AbsenceQueueInfo? = null,
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("series_from") val seriesFrom: String? = null,
    val comment: String? = null,
    val payload: RequestPayload? = null,
    @SerialName("has_twins") val hasTwins: Boolean = false,
    @SerialName("asks_first_month") val asksFirstMonth: Boolean = false,
    val status: String = "",
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("athlete_name") val athleteName: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("child_birth_year") val childBirthYear: Int? = null,
    @SerialName("child_birth_date") val childBirthDate: String? = null,
    @SerialName("review_note") val reviewNote: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("author_name") val authorName: String? = null,
    @SerialName("author_phone") val authorPhone: String? = null,
    @SerialName("family_student_id") val familyStudentId: String? = null,
    @SerialName("attachment_id") val attachmentId: String? = null,
    val receipt: DisputeReceipt? = null,
    val twins: List<TwinCandidate>? = null,
)
