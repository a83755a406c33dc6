/*
 * Unmatched payments list, empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyUnmatchedResponse(
    val items: List<MoneyUnmatched> = emptyList(),
)
