/*
 * when is backticked because it is a Kotlin keyword; it serializes as "when".
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LaneMove(
    val `when`: String,
    val to: Int,
)
