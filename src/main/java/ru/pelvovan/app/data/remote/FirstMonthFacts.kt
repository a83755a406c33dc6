/*
 * Holds a decoded remote payload for kotlinx.serialization, mapping snake_case keys to camelCase
 * properties through SerialName while other keys such as child, half and months keep their own
 * names.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the input decodes to null or an empty list
 * or map rather than failing; callers must therefore check for null or emptiness before using any
 * value.
 */
@Serializable
data class FirstMonthFacts(
    @SerialName("athlete_id") val athleteId: String? = null,
    val child: String? = null,
    val parent: String? = null,
    val months: List<FirstMonthPeriod> = emptyList(),
    val current: FirstMonthPeriod? = null,
    @SerialName("school_year") val schoolYear: String? = null,
    @SerialName("school_year_start") val schoolYearStart: String? = null,
    @SerialName("family_price") val familyPrice: Double? = null,
    val half: Double? = null,
    @SerialName("place_word") val placeWord: String? = null,
    val statement: List<FirstMonthTransfer> = emptyList(),
    val existing: List<FirstMonthExisting> = emptyList(),
    val suggest: FirstMonthSuggest? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("start_range") val startRange: StartRange? = null,
    val plan: StartPlan? = null,
    @SerialName("training_days") val trainingDays: Map<String, List<String>> = emptyMap(),
    @SerialName("expelled_word") val expelledWord: String? = null,
)
