/*
 * An award that was given: a required id, kind and reason, an optional tier, and a spent flag that
 * is false by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AwardGiven(
    val id: String,
    val kind: String = "",
    val reason: String = "",
    val tier: String? = null,
    val spent: Boolean = false,
)
