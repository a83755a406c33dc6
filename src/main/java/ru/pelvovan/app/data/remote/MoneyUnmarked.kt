/*
 * How many marks were removed and for what total amount.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyUnmarked(
    val removed: Int = 0,
    val amount: Double = 0.0,
)
