/*
 * One coach's workload row with group, athlete and month lesson counts; missing keys decode to
 * empty text or zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoachLoad(
    @SerialName("coach_id") val coachId: String = "",
    val name: String = "",
    val groups: Int = 0,
    val athletes: Int = 0,
    @SerialName("month_lessons") val monthLessons: Int = 0,
)
