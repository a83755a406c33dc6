/*
 * Models a JSON response decoded with kotlinx.serialization into four nested content sections, a
 * map of nullable update entries, optional water data, directions, specializations and a pending
 * profile count.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a body that lacks any key still decodes to empty sections,
 * empty collections, null water or zero; the snake_case keys map through SerialName.
 */
@Serializable
data class PoolSettingsResponse(
    @SerialName("pool_info") val info: PoolInfoContent = PoolInfoContent(),
    @SerialName("pool_timeline") val timeline: PoolTimelineContent = PoolTimelineContent(),
    @SerialName("pool_checklist") val checklist: PoolChecklistContent = PoolChecklistContent(),
    @SerialName("pool_rules") val rules: PoolRulesContent = PoolRulesContent(),
    val updated: Map<String, PoolUpdated?> = emptyMap(),
    val water: PoolWater? = null,
    val directions: List<PoolDirection> = emptyList(),
    val specializations: Map<String, String> = emptyMap(),
    @SerialName("pending_profiles") val pendingProfiles: Int = 0,
)
