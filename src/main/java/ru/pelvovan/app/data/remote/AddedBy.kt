/*
 * Who added something: a name that defaults to empty and an optional role.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AddedBy(
    val name: String = "",
    val role: String? = null,
)
