/*
 * Reply to cancelling a booking series: ok defaults to true, canceled to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaSeriesCancelResponse(
    val ok: Boolean = true,
    val canceled: Int = 0,
)
