/*
 * The averages come as nullable text, and clients is a count defaulting to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LtvSummary(
    @SerialName("avg_ltv") val avgLtv: String? = null,
    @SerialName("avg_lifetime_months") val avgLifetimeMonths: String? = null,
    val clients: Int = 0,
)
