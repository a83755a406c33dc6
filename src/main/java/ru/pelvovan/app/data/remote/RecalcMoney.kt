/*
 * An amount with optional period and month strings; amount defaults to 0.0.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecalcMoney(
    val amount: Double = 0.0,
    val period: String? = null,
    val month: String? = null,
)
