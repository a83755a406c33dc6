/*
 * Count of restored entries, zero when the key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RestoreSessionResponse(
    val restored: Int = 0,
)
