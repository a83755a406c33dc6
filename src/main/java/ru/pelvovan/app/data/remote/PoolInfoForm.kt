/*
 * Pool info in editable form, carried as the value inside PoolInfoBody.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Figures such as length_m, lanes, depth_from_m and depth_to_m are strings, not numbers, so each
 * can be left empty; every field defaults to empty, so any subset of keys decodes, and media is
 * sent as media_ids strings.
 */
@Serializable
data class PoolInfoForm(
    val address: String = "",
    @SerialName("map_url") val mapUrl: String = "",
    val phones: List<PoolPhone> = emptyList(),
    val schedule: List<PoolScheduleRow> = emptyList(),
    @SerialName("office_schedule") val officeSchedule: List<PoolScheduleRow> = emptyList(),
    @SerialName("schedule_note") val scheduleNote: String = "",
    @SerialName("length_m") val lengthM: String = "",
    val lanes: String = "",
    @SerialName("free_swim_per_lane") val freeSwimPerLane: String = "",
    @SerialName("depth_from_m") val depthFromM: String = "",
    @SerialName("depth_to_m") val depthToM: String = "",
    val about: String = "",
    @SerialName("media_ids") val mediaIds: List<String> = emptyList(),
    @SerialName("vk_url") val vkUrl: String = "",
    @SerialName("ok_url") val okUrl: String = "",
)
