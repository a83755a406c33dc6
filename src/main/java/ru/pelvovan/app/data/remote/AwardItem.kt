/*
 * Award row with kind, reason and an optional tier, note and session_date; its id defaults to
 * empty rather than being required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AwardItem(
    val kind: String = "",
    val reason: String = "",
    val tier: String? = null,
    val note: String? = null,
    @SerialName("session_date") val sessionDate: String? = null,
    val id: String = "",
)
