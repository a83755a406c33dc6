/*
 * Sauna room reference: id is required, and active defaults to true.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaRoomRef(
    val id: String,
    val title: String = "",
    val active: Boolean = true,
)
