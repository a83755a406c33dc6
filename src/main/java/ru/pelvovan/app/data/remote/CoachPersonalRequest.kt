/*
 * Request with two optional fields, enabled and url, either of which may be left null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachPersonalRequest(
    val enabled: Boolean? = null,
    val url: String? = null,
)
