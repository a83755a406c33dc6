/*
 * Subscription shown on a card: period, paid flag, amount, status, and valid_from and valid_to
 * strings. Every field has a default, so an empty object decodes.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CardSubscription(
    val id: String = "",
    val period: String = "",
    val paid: Boolean = false,
    val amount: Double = 0.0,
    val status: String = "",
    @SerialName("valid_from") val validFrom: String = "",
    @SerialName("valid_to") val validTo: String = "",
)
