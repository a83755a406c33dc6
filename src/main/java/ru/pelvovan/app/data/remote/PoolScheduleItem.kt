/*
 * One lesson entry in the pool timetable, carrying day, group, slot, coach, lane placement and
 * timing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * date and day_of_week are both nullable while weekday defaults to 0, so a row may carry a
 * concrete date, a day of week or neither. Coach data comes as an id, a full name and separate
 * first and last names, all optional. source_slot_id and tmpl_slot_id are optional ids next to the
 * required-by-default slot_id. span defaults to 1 and is_filled to true, so rows without those
 * keys decode with those values.
 */
@Serializable
data class PoolScheduleItem(
    val date: String? = null,
    @SerialName("day_of_week") val dayOfWeek: Int? = null,
    val weekday: Int = 0,
    val kind: String? = null,
    @SerialName("group_id") val groupId: String = "",
    @SerialName("group_name") val groupName: String = "",
    @SerialName("slot_id") val slotId: String = "",
    @SerialName("coach_id") val coachId: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("coach_last_name") val coachLastName: String? = null,
    @SerialName("coach_first_name") val coachFirstName: String? = null,
    @SerialName("coach_mark") val coachMark: String? = null,
    val lane: Int? = null,
    val span: Int = 1,
    @SerialName("start_time") val startTime: String = "",
    @SerialName("end_time") val endTime: String? = null,
    @SerialName("lesson_start") val lessonStart: String? = null,
    @SerialName("source_slot_id") val sourceSlotId: String? = null,
    @SerialName("tmpl_slot_id") val tmplSlotId: String? = null,
    @SerialName("discipline_name") val disciplineName: String? = null,
    @SerialName("discipline_color") val disciplineColor: String? = null,
    val note: String? = null,
    @SerialName("is_filled") val isFilled: Boolean = true,
)
