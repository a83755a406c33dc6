/*
 * Serializable month entry keyed by period; label and receipt may be left out of the input and
 * take their defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StartDateMonth(
    val period: String,
    val label: String = "",
    val receipt: StartDateReceipt? = null,
)
