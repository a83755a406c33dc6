/*
 * Expense body: category and amount are required, while date, coach user id and comment are
 * optional.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewExpenseRequest(
    val category: String,
    val amount: Double,
    val date: String? = null,
    @SerialName("coach_user_id") val coachUserId: String? = null,
    val comment: String? = null,
)
