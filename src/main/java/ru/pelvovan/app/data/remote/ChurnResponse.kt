/*
 * Churn by month as a list, empty by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChurnResponse(
    val items: List<ChurnMonth> = emptyList(),
)
