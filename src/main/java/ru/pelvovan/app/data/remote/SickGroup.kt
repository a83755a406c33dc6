/*
 * Group choice for sick decisions: id is required, and active defaults to true.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SickGroup(
    val id: String,
    val name: String = "",
    val active: Boolean = true,
)
