/*
 * Waiting support count, zero when the key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupportWaiting(
    val count: Int = 0,
)
