/*
 * Reply with the number revoked and an optional kind.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ClearanceRevoked(
    val revoked: Int = 0,
    val kind: String? = null,
)
