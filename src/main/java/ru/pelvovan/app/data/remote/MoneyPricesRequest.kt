/*
 * Body carrying a required list of whole-number prices.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyPricesRequest(
    val prices: List<Int>,
)
