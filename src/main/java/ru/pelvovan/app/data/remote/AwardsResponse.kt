/*
 * Holds award counters, conversion rates, level details and award lists decoded by
 * kotlinx.serialization, with snake_case JSON keys mapped to camelCase properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing a key still decodes; absent rates fall back
 * to 10, 10 and 12, and the nullable next-level fields stay null.
 */
@Serializable
data class AwardsResponse(
    val medals: Int = 0,
    val symbols: Int = 0,
    val cups: Int = 0,
    val trophies: Int = 0,
    val clouds: Int = 0,
    @SerialName("per_cup") val perCup: Int = 10,
    @SerialName("per_trophy") val perTrophy: Int = 10,
    @SerialName("per_mascot") val perMascot: Int = 12,
    @SerialName("to_next_cup") val toNextCup: Int = 10,
    @SerialName("to_next_trophy") val toNextTrophy: Int = 10,
    @SerialName("mascot_parts") val mascotParts: Int = 0,
    @SerialName("mascots_done") val mascotsDone: Int = 0,
    val level: String = "",
    @SerialName("level_rule") val levelRule: String = "",
    @SerialName("next_level") val nextLevel: String? = null,
    @SerialName("next_level_rule") val nextLevelRule: String? = null,
    @SerialName("cups_to_next") val cupsToNext: Int = 0,
    val levels: List<AwardLevel> = emptyList(),
    val items: List<AwardItem> = emptyList(),
)
