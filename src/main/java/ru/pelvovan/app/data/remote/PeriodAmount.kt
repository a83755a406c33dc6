/*
 * A required period string paired with a required amount.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PeriodAmount(
    val period: String,
    val amount: Double,
)
