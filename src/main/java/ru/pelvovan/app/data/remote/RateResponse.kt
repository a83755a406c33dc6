/*
 * Reply to a rating with its id; ok defaults to true.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RateResponse(
    val id: String = "",
    val ok: Boolean = true,
)
