/*
 * Result with an optional archived string and a family_linked flag, false by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SameChildResult(
    val archived: String? = null,
    @SerialName("family_linked") val familyLinked: Boolean = false,
)
