/*
 * Rules as read back, with title, items and full media objects.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolRulesContent(
    val title: String = "",
    val items: List<PoolRule> = emptyList(),
    val media: List<PoolMediaItem> = emptyList(),
)
