/*
 * Reply to revoking media; ok defaults to true when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MediaRevoked(
    val ok: Boolean = true,
)
