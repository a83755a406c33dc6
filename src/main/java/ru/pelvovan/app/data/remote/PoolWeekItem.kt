/*
 * Holds one pool session from a weekly schedule, decoded from snake_case JSON through
 * kotlinx.serialization. Three computed flags turn raw status and origin strings into plain
 * booleans for callers.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without defaults (sessionId, date, weekday, startTime, groupId, groupName) must be
 * present when decoding; the rest fall back, so a missing status becomes "planned", span 1, and
 * capacity and booked 0.
 */
@Serializable
data class PoolWeekItem(
    @SerialName("session_id") val sessionId: String,
    @SerialName("slot_id") val slotId: String? = null,
    val date: String,
    val weekday: Int,
    @SerialName("lesson_start") val lessonStart: String? = null,
    @SerialName("start_time") val startTime: String,
    @SerialName("end_time") val endTime: String? = null,
    val kind: String? = null,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("ends_at") val endsAt: String? = null,
    val lane: Int? = null,
    val span: Int = 1,
    val status: String = "planned",
    @SerialName("cancel_reason") val cancelReason: String? = null,
    val capacity: Int = 0,
    val booked: Int = 0,
    @SerialName("group_id") val groupId: String,
    @SerialName("group_name") val groupName: String,
    val discipline: String? = null,
    @SerialName("coach_id") val coachId: String? = null,
    @SerialName("coach_last_name") val coachLastName: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("coach_mark") val coachMark: String? = null,
    @SerialName("substituted_from_id") val substitutedFromId: String? = null,
    @SerialName("substituted_from_last_name") val substitutedFromLastName: String? = null,
    @SerialName("substituted_from") val substitutedFrom: String? = null,
    @SerialName("moved_from") val movedFrom: String? = null,
    @SerialName("moved_from_label") val movedFromLabel: String? = null,
    @SerialName("move_reason") val moveReason: String? = null,
    val started: Boolean = false,
) {
    // An exact, case-sensitive match, so any other status, including the default "planned", reads
    // as not canceled.
    val canceled: Boolean get() = status == "canceled"
    // A null, empty or whitespace-only movedFrom counts as not moved; movedFromLabel and
    // moveReason are not checked.
    val moved: Boolean get() = !movedFrom.isNullOrBlank()
    // Only substitutedFrom is checked, so an item with only substitutedFromId set is not
    // substituted.
    val substituted: Boolean get() = !substitutedFrom.isNullOrBlank()
}
