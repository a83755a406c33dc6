/*
 * Reply listing Visit entries, empty when the key is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HistoryResponse(val items: List<Visit> = emptyList())
