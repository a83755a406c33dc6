/*
 * Checklist as read back: categories plus full media items, both defaulting to empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolChecklistContent(
    val categories: List<PoolChecklistCategory> = emptyList(),
    val media: List<PoolMediaItem> = emptyList(),
)
