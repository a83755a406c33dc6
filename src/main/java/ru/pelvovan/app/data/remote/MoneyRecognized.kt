/*
 * Recognized payments for a day, with prev, today and date strings, and totals defaulting to
 * zeros.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyRecognized(
    val items: List<MoneyRecognizedItem> = emptyList(),
    val prev: String? = null,
    val today: String? = null,
    val date: String? = null,
    val totals: MoneyRecognizedTotals = MoneyRecognizedTotals(),
)
