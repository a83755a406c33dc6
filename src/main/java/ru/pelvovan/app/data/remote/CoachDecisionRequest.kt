/*
 * Coach decision body with optional family_user_id and twin_request_id, both null by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoachDecisionRequest(
    @SerialName("family_user_id") val familyUserId: String? = null,
    @SerialName("twin_request_id") val twinRequestId: String? = null,
)
