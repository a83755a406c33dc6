/*
 * Reply to removing a warning; makeup_revoked reports whether a makeup was revoked too.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UnwarnResponse(
    val ok: Boolean = true,
    @SerialName("makeup_revoked") val makeupRevoked: Boolean = false,
)
