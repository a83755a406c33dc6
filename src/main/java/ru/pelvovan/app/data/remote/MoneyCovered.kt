/*
 * Coverage entry with a full flag, an amount, optional into and by strings, and a projected flag.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyCovered(
    val full: Boolean = false,
    val amount: Double = 0.0,
    val into: String? = null,
    val by: String? = null,
    val projected: Boolean = false,
)
