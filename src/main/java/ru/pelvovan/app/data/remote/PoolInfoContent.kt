/*
 * Holds a pool's information payload for kotlinx.serialization: address, map link, phones, pool
 * and office schedules, pool dimensions, description, media and social links, with snake_case JSON
 * keys mapped to camelCase properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking a key still decodes; strings and lists fall back
 * to empty, and measurements to null, keeping absent measurements distinct from zero.
 */
@Serializable
data class PoolInfoContent(
    val address: String = "",
    @SerialName("map_url") val mapUrl: String = "",
    val phones: List<PoolPhone> = emptyList(),
    val schedule: List<PoolScheduleRow> = emptyList(),
    @SerialName("office_schedule") val officeSchedule: List<PoolScheduleRow> = emptyList(),
    @SerialName("schedule_note") val scheduleNote: String = "",
    @SerialName("length_m") val lengthM: Double? = null,
    val lanes: Double? = null,
    @SerialName("free_swim_per_lane") val freeSwimPerLane: Double? = null,
    @SerialName("depth_from_m") val depthFromM: Double? = null,
    @SerialName("depth_to_m") val depthToM: Double? = null,
    val about: String = "",
    val media: List<PoolMediaItem> = emptyList(),
    @SerialName("vk_url") val vkUrl: String = "",
    @SerialName("ok_url") val okUrl: String = "",
)
