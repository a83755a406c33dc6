/*
 * Preview counts and message text; each defaults to zero or empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolClosurePreview(
    val sessions: Int = 0,
    val families: Int = 0,
    val message: String = "",
)
