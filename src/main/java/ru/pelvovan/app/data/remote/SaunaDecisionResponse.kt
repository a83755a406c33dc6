/*
 * Reply to a sauna booking decision; all three fields are optional and nullable.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaDecisionResponse(
    val status: String? = null,
    val message: String? = null,
    val mailed: String? = null,
)
