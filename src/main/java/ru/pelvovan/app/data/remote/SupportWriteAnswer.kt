/*
 * Reply to a support write: ok, the target client id and name, and a sent count.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportWriteAnswer(
    val ok: Boolean = true,
    @SerialName("client_id") val clientId: String? = null,
    val name: String? = null,
    val sent: Int = 0,
)
