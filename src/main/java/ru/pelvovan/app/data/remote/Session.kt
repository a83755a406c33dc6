/*
 * Holds one scheduled session as decoded from JSON by kotlinx.serialization, with its times,
 * group, coach and booking counts.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case keys; fields with defaults may be absent from the JSON, while id,
 * date, startsAt, endsAt, capacity, status, groupId and groupName have none, so decoding fails if
 * any is missing.
 */
@Serializable
data class Session(
    val id: String,
    val date: String,
    @SerialName("starts_at") val startsAt: String,
    @SerialName("ends_at") val endsAt: String,
    val lane: Int? = null,
    val capacity: Int,
    val status: String,
    @SerialName("coach_note") val coachNote: String? = null,
    @SerialName("group_id") val groupId: String,
    @SerialName("group_name") val groupName: String,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("substituted_from") val substitutedFrom: String? = null,
    val discipline: String? = null,
    val clash: String? = null,
    val booked: Int = 0,
    val warned: Int = 0,
    val marked: Int = 0,
    @SerialName("cancel_reason") val cancelReason: String? = null,
    @SerialName("water_time") val waterTime: String? = null,
    @SerialName("moved_from") val movedFrom: String? = null,
    @SerialName("move_reason") val moveReason: String? = null,
    val started: Boolean? = null,
)
