/*
 * Reply to hiding media; ok reads as true when the key is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MediaHidden(
    val ok: Boolean = true,
)
