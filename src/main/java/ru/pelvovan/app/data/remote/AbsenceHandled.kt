/*
 * Serializable record of an absence's handling; all fields are optional, and by_name maps to
 * byName.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbsenceHandled(
    val at: String? = null,
    val outcome: String? = null,
    @SerialName("by_name") val byName: String? = null,
)
