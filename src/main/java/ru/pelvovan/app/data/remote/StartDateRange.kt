/*
 * Serializable pair of min and max strings; decoding fails unless both are present.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StartDateRange(
    val min: String,
    val max: String,
)
