/*
 * A priced plan entry as the server lists it.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * price is kept as a string; family_prices is an optional list of integers, null when absent.
 */
@Serializable
data class PlanItem(
    val id: String = "",
    val name: String = "",
    val price: String = "",
    @SerialName("weekly_visits") val weeklyVisits: Int = 0,
    @SerialName("family_prices") val familyPrices: List<Int>? = null,
)
