/*
 * Capacity reply: the capacity plus enrolled, free and over counts, which are zero by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GroupCapacityResponse(
    val capacity: Int,
    val enrolled: Int = 0,
    val free: Int = 0,
    val over: Int = 0,
)
