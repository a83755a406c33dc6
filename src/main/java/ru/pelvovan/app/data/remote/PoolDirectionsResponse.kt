/*
 * Directions list with optional water data, null when the key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolDirectionsResponse(
    val directions: List<PoolDirection> = emptyList(),
    val water: PoolWater? = null,
)
