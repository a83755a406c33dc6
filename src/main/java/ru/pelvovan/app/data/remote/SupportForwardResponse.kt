/*
 * Forward reply whose ok defaults to true when the key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupportForwardResponse(
    val ok: Boolean = true,
)
