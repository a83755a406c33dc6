/*
 * Certificate estimate: lesson and future counts, plus an optional nothing_reason string mapped to
 * nothingReason.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CertEstimate(
    val lessons: Int = 0,
    val future: Int = 0,
    @SerialName("nothing_reason") val nothingReason: String? = null,
)
