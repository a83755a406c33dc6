/*
 * Group reference with a required id and a name.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GroupRef(
    val id: String,
    val name: String = "",
)
