/*
 * Suggested month and amount for a guessed payment, with a keptWithCell flag and an optional
 * reason.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyGuessPlan(
    val month: String? = null,
    val amount: Double = 0.0,
    @SerialName("kept_with_cell") val keptWithCell: Boolean = false,
    val why: String? = null,
)
