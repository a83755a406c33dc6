/*
 * Serializable request body with a required status, plus note, validTo and resolution, which each
 * default to null; validTo uses the JSON key valid_to.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReviewRequest(
    val status: String,
    val note: String? = null,
    @SerialName("valid_to") val validTo: String? = null,
    val resolution: String? = null,
)
