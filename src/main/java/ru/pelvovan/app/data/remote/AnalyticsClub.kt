/*
 * Club size for one month as athlete, group and coach counts, with the month as a plain string.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsClub(
    val month: String = "",
    val athletes: Int = 0,
    val groups: Int = 0,
    val coaches: Int = 0,
)
