/*
 * Coach entry in the free list, with a required id and name.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FreeCoach(
    val id: String,
    val name: String,
)
