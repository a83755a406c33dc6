/*
 * One coach row on the staff board: rates, the live session, shift start and daily counters.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * coach_id is the only required key. Rates arrive as strings, and rating, attendance rate, current
 * session and shift start stay null when absent.
 */
@Serializable
data class StaffBoardMember(
    @SerialName("coach_id") val coachId: String,
    val name: String = "",
    val rating: Double? = null,
    @SerialName("rate_per_session") val ratePerSession: String? = null,
    @SerialName("rate_per_attendee") val ratePerAttendee: String? = null,
    @SerialName("current_session") val currentSession: StaffBoardSession? = null,
    @SerialName("shift_started_at") val shiftStartedAt: String? = null,
    @SerialName("sessions_today") val sessionsToday: Int = 0,
    @SerialName("groups_count") val groupsCount: Int = 0,
    @SerialName("attendance_rate") val attendanceRate: Double? = null,
    @SerialName("open_complaints") val openComplaints: Int = 0,
)
