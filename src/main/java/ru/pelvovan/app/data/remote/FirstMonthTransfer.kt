/*
 * Transfer line: a nullable date, an amount defaulting to 0.0, and text.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FirstMonthTransfer(
    val date: String? = null,
    val amount: Double = 0.0,
    val text: String = "",
)
