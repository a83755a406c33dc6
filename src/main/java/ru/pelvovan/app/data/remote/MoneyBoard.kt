/*
 * Money screen data: the matrix is required, while unmatched payments, plan and recognized default
 * to empty or null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyBoard(
    val matrix: MoneyMatrix,
    val unmatched: List<MoneyUnmatched> = emptyList(),
    val plan: PlanItem? = null,
    val recognized: MoneyRecognized? = null,
)
