/*
 * Assignment result: ok defaults to true, with an optional month, athlete name and message.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyAssignDone(
    val ok: Boolean = true,
    val month: String? = null,
    @SerialName("athlete_name") val athleteName: String? = null,
    val message: String? = null,
)
