/*
 * Water temperature reading with min and max bounds.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * temp_c is a nullable string, while min_c and max_c default to 10.0 and 40.0 when the server
 * omits them.
 */
@Serializable
data class PoolWater(
    @SerialName("temp_c") val tempC: String? = null,
    val measured: Boolean = false,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("updated_by") val updatedBy: String? = null,
    @SerialName("min_c") val minC: Double = 10.0,
    @SerialName("max_c") val maxC: Double = 40.0,
)
