/*
 * Generic reply whose ok defaults to true when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean = true)
