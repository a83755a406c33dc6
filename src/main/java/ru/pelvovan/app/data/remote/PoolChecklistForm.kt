/*
 * Checklist as sent: media is a list of strings here, while the read shape holds PoolMediaItem
 * objects.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolChecklistForm(
    val categories: List<PoolChecklistCategory>,
    val media: List<String>,
)
