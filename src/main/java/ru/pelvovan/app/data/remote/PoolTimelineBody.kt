/*
 * Wraps a PoolTimelineForm under a value key for sending.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolTimelineBody(
    val value: PoolTimelineForm,
)
