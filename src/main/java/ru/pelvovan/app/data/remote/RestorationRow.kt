/*
 * Holds one row of per-athlete restoration counters decoded from snake_case JSON, with two getters
 * that pick the values to display.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing a key still decodes, to zero, null, false or
 * an empty list. Dates stay raw strings and are not parsed here.
 */
@Serializable
data class RestorationRow(
    val issued: Int = 0,
    @SerialName("worked_off") val workedOff: Int = 0,
    val booked: Int = 0,
    val free: Int = 0,
    // до какого числа действуют отработки
    @SerialName("free_until") val freeUntil: String? = null,
    val burned: Int = 0,
    @SerialName("to_recalc") val toRecalc: Int = 0,
    val declined: Int = 0,
    val withdrawn: Int = 0,
    val granted: Int = 0,
    val moved: Int = 0,
    val expired: Int = 0,
    val kids: Int = 0,
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("athlete_name") val athleteName: String? = null,
    val archived: Boolean = false,
    val source: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("sick_groups") val sickGroups: List<String> = emptyList(),
    @SerialName("sick_group_ids") val sickGroupIds: List<String> = emptyList(),
    // диапазон дат строк
    @SerialName("first_at") val firstAt: String? = null,
    @SerialName("last_at") val lastAt: String? = null,
    @SerialName("group_id") val groupId: String? = null,
    val month: String? = null,
) {
    // Если issued/burned пусты, «выдано» берётся как granted - moved, а «сгорело» — из expired.
    val shownIssued: Int get() = if (issued == 0 && granted > 0) granted - moved else issued
    /**
     * The fallback applies only when burned is zero and expired is positive: burned 0 and expired
     * 3 gives 3, while burned 2 and expired 3 gives 2.
     */
    val shownBurned: Int get() = if (burned == 0 && expired > 0) expired else burned
}
