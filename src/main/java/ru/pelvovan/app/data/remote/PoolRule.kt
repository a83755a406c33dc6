/*
 * A titled rule text; both fields default to empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolRule(
    val title: String = "",
    val text: String = "",
)
