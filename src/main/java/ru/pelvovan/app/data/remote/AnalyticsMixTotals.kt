/*
 * Athlete and group totals, each zero when the field is missing from the JSON.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsMixTotals(
    val athletes: Int = 0,
    val groups: Int = 0,
)
