/*
 * Serializable pool timeline form with no defaults, so decoding requires all three fields; media
 * entries are plain strings.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolTimelineForm(
    val stages: List<PoolStageForm>,
    val note: String,
    val media: List<String>
)
