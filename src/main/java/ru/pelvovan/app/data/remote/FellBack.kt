/*
 * Holds a nullable reason and a lesson count that defaults to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FellBack(
    val reason: String? = null,
    val lessons: Int = 0,
)
