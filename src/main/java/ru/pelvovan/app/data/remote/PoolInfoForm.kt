package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PoolInfoForm(
    val address: String,
    @SerialName("map_url") val mapUrl: String,
    val phones: List<PoolPhone>,
    val schedule: List<PoolScheduleRow>,
    @SerialName("office_schedule") val officeSchedule: List<PoolScheduleRow>,
    @SerialName("schedule_note") val scheduleNote: String,
    @SerialName("length_m") val lengthM: Double?,
    val lanes: Double?,
    @SerialName("free_swim_per_lane") val freeSwimPerLane: Double?,
    @SerialName("depth_from_m") val depthFromM: Double?,
    @SerialName("depth_to_m") val depthToM: Double?,
    val about: String,
    val media: List<String> = emptyList(),
)
