/*
 * Deserializes a record whose snake_case JSON keys, such as enabled_at, map onto camelCase
 * properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to their false or null defaults.
 */
@Serializable
data class CoachPersonal(
    val enabled: Boolean = false,
    val url: String? = null,
    @SerialName("enabled_at") val enabledAt: String? = null,
    @SerialName("enabled_by_name") val enabledByName: String? = null,
    @SerialName("enabled_by_self") val enabledBySelf: Boolean = false,
)
