/*
 * Season month in a dispute: period is required; price, paid and inner default to 0.0, and
 * intoThis to false.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DisputeSeasonMonth(
    val period: String,
    val price: Double = 0.0,
    val paid: Double = 0.0,
    val inner: Double = 0.0,
    @SerialName("into_this") val intoThis: Boolean = false,
)
