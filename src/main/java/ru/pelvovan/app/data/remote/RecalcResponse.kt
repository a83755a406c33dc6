/*
 * Serializable reply; missing items become an empty list, missing plan_price or plan_name become
 * null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecalcResponse(
    val items: List<BillingCredit> = emptyList(),
    @SerialName("plan_price") val planPrice: Double? = null,
    @SerialName("plan_name") val planName: String? = null,
)
