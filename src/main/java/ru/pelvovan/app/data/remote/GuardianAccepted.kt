/*
 * Acceptance reply: ok defaults to true, with an optional athlete name.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuardianAccepted(
    val ok: Boolean = true,
    @SerialName("athlete_name") val athleteName: String? = null,
)
