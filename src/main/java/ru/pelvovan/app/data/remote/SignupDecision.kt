/*
 * Body of a signup decision. Every field is optional: first month, family user, twin request, note
 * and parent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SignupDecision(
    @SerialName("first_month") val firstMonth: FirstMonthChoice? = null,
    @SerialName("family_user_id") val familyUserId: String? = null,
    @SerialName("twin_request_id") val twinRequestId: String? = null,
    val note: String? = null,
    val parent: String? = null,
)
