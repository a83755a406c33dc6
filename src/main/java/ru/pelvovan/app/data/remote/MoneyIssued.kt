/*
 * Issue result: the count issued, whether it was resent, and the total amount.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyIssued(
    val issued: Int = 0,
    val resent: Boolean = false,
    val amount: Double = 0.0,
)
