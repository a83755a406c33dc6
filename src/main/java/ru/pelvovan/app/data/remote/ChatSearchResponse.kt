/*
 * Search results as coach chat rows, empty by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatSearchResponse(
    val items: List<ChatCoachRow> = emptyList(),
)
