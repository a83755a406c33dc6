/*
 * Issued subscription reply: id and amount, empty and 0.0 by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class IssueSubscriptionResponse(
    val id: String = "",
    val amount: Double = 0.0,
)
