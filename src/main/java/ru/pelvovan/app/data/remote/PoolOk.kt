/*
 * Generic acknowledgement; a missing ok decodes as true.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolOk(
    val ok: Boolean = true,
)
