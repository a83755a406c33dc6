/*
 * Number of sauna records removed by a purge, zero when the key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaPurgeResponse(
    val deleted: Int = 0,
)
