/*
 * A single sauna request count that decodes to zero when the key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaRequestsCount(
    val count: Int = 0,
)
