/*
 * Absence report as shown to a coach: child, group and coach names, reason and note, a status
 * string and a by_me flag. The answered flag, answer text and outcome title describe the reply.
 * reviewed_at and reviewed_by_name say when the report was reviewed and by whom. Every field has a
 * default, so sparse JSON decodes.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoachAbsenceReport(
    val id: String = "",
    @SerialName("child_name") val childName: String = "",
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    val reason: String? = null,
    val note: String? = null,
    val status: String = "",
    @SerialName("by_me") val byMe: Boolean = false,
    val answered: Boolean = false,
    val answer: String? = null,
    @SerialName("outcome_title") val outcomeTitle: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("reviewed_at") val reviewedAt: String? = null,
    @SerialName("reviewed_by_name") val reviewedByName: String? = null,
)
