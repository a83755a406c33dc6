/*
 * Deserializable reply carrying an ok flag and pool water data.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * If either JSON field is missing, it defaults to ok=true or a default PoolWater().
 */
@Serializable
data class PoolWaterResponse(
    val ok: Boolean = true,
    val water: PoolWater = PoolWater(),
)
