/*
 * Existing first month: period text and an amount, defaulting to empty and 0.0.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FirstMonthExisting(
    val period: String = "",
    val amount: Double = 0.0,
)
