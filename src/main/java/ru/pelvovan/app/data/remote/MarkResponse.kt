/*
 * Outcome of a mark: ok defaults to true, and the award counts say how many awards were removed or
 * kept.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MarkResponse(
    val ok: Boolean = true,
    @SerialName("no_subscription") val noSubscription: Boolean = false,
    @SerialName("awards_removed") val awardsRemoved: Int = 0,
    @SerialName("awards_kept") val awardsKept: Int = 0,
)
