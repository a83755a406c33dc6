/*
 * Wraps a MoneyRecalc list under the items key; missing items decode as empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyRecalcResponse(
    val items: List<MoneyRecalc> = emptyList(),
)
