/*
 * First-month result: ok defaults to true, and period and amount are nullable.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FirstMonthOutcome(
    val ok: Boolean = true,
    val period: String? = null,
    val amount: Double? = null,
)
