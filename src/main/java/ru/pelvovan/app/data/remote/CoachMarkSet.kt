/*
 * Holds two optional marks, own and mark, each null when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachMarkSet(
    val own: String? = null,
    val mark: String? = null,
)
