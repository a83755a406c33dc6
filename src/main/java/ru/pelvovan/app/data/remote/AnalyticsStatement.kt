/*
 * Statement status: the number of unmatched entries and an optional last_at string mapped to
 * lastAt.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsStatement(
    val unmatched: Int = 0,
    @SerialName("last_at") val lastAt: String? = null,
)
