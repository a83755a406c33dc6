/*
 * Per-athlete LTV rows plus a summary, each defaulting to empty when missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LtvResponse(
    val items: List<LtvRow> = emptyList(),
    val summary: LtvSummary = LtvSummary(),
)
