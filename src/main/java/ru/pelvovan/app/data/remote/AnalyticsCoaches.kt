/*
 * Per-coach money rows for one month; the list is empty when the server sends none.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsCoaches(
    val month: String = "",
    val items: List<CoachMoney> = emptyList(),
)
