/*
 * Serializable pool timeline of stages, a note and media; each field defaults to empty, so input
 * may omit it.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolTimelineContent(
    val stages: List<PoolStage> = emptyList(),
    val note: String = "",
    val media: List<PoolMediaItem> = emptyList()
)
