/*
 * Decodes a lane count plus per-pool items; both may be absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LanesResponse(
    val lanes: Int = 0,
    val items: List<PoolLanesItem> = emptyList(),
)
