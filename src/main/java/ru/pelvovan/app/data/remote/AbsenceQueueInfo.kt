package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbsenceQueueInfo(
    @SerialName("child_first_name") val childFirstName: String? = null,
    val reason: String? = null,
    @SerialName("reason_now") val reasonNow: String? = null,
    @SerialName("outcome_title") val outcomeTitle: String? = null,
    val groups: List<String> = emptyList(),
    @SerialName("groups_now") val groupsNow: List<String> = emptyList(),
    @SerialName("moved_to") val movedTo: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    val notes: String? = null,
    @SerialName("parent_id") val parentId: String? = null,
    @SerialName("parent_name") val parentName: String? = null,
    @SerialName("parent_phone") val parentPhone: String? = null,
    @SerialName("reporter_role") val reporterRole: String? = null,
    val answer: String? = null,
)
