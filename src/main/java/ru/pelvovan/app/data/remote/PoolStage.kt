/*
 * A titled stage with text; minutes is null when not given.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolStage(
    val title: String = "",
    val minutes: Int? = null,
    val text: String = "",
)
