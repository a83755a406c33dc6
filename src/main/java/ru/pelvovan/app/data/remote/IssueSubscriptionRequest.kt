package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class IssueSubscriptionRequest(
    val athlete_id: String,
    val months: Int,
    val contract_type: String? = null,
    val valid_from: String? = null,
)
