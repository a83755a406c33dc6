/*
 * Group shift at a when string to lane to; span defaults to 1.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LaneShift(
    val group: String,
    val `when`: String,
    val to: Int,
    val span: Int = 1,
)
