/*
 * Serializable entry for a period; when decoding, a missing amount becomes null and a missing how
 * becomes empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StartDateIssuedMonth(
    val period: String,
    val amount: Double? = null,
    val how: String = ""
)
