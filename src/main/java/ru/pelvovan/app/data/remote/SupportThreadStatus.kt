/*
 * Serializable support thread status in which every field is a nullable string that defaults to
 * null when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportThreadStatus(
    val status: String? = null,
    @SerialName("status_at") val statusAt: String? = null,
    @SerialName("taken_by_name") val takenByName: String? = null,
)
