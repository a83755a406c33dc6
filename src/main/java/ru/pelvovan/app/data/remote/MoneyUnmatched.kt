/*
 * An incoming payment not yet tied to an athlete, with an optional guess of whose it is.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyUnmatched(
    val id: String,
    val amount: Double = 0.0,
    @SerialName("paid_on") val paidOn: String? = null,
    val details: String = "",
    val source: String? = null,
    val guess: MoneyGuess? = null,
)
