/*
 * Preview of a reopen: athlete name, period, lines and an optional message, each nullable or empty
 * by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReopenPreview(
    @SerialName("athlete_name") val athleteName: String? = null,
    val period: String? = null,
    val lines: List<String> = emptyList(),
    val message: ReopenMessage? = null,
)
