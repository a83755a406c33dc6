/*
 * Reply to approving a signup: the required coach result and an optional first-month outcome.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SignupApproved(
    @SerialName("coach_result") val coachResult: CoachApproveResult,
    @SerialName("first_month") val firstMonth: FirstMonthOutcome? = null,
)
