/*
 * Holds one pool session decoded from JSON with kotlinx.serialization: its group, lane and times
 * on the original date, plus optional fields for where and why it was moved and who coaches it.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * sessionId, groupId, groupName, date, weekday and startTime have no default, so JSON missing any
 * of them fails to decode; other absent keys become null, span 1 or status planned.
 */
@Serializable
data class PoolWeekMovedAway(
    @SerialName("session_id") val sessionId: String,
    @SerialName("group_id") val groupId: String,
    @SerialName("group_name") val groupName: String,
    val lane: Int? = null,
    val span: Int = 1,
    val status: String = "planned",
    @SerialName("cancel_reason") val cancelReason: String? = null,
    // Original lesson date; the new one is in movedToDate.
    val date: String,
    val weekday: Int,
    @SerialName("lesson_start") val lessonStart: String? = null,
    @SerialName("start_time") val startTime: String,
    @SerialName("end_time") val endTime: String? = null,
    val kind: String? = null,
    @SerialName("moved_to") val movedTo: String? = null,
    @SerialName("moved_to_date") val movedToDate: String? = null,
    @SerialName("moved_to_label") val movedToLabel: String? = null,
    @SerialName("move_reason") val moveReason: String? = null,
    @SerialName("coach_last_name") val coachLastName: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
)
