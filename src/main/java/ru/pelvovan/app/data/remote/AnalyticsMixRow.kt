/*
 * One titled row of the mix breakdown, with athlete and group counts.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsMixRow(
    val title: String = "",
    val athletes: Int = 0,
    val groups: Int = 0,
)
