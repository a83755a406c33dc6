/*
 * athleteId has no default, so callers must pass it, even as null. The month and both confirm
 * flags default to null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyAssignRequest(
    @SerialName("athlete_id") val athleteId: String?,
    val month: String? = null,
    @SerialName("confirm_payer") val confirmPayer: Boolean? = null,
    @SerialName("confirm_by_hand") val confirmByHand: Boolean? = null,
)
