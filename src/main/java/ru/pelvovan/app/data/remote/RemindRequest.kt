/*
 * Body naming a reminder kind and the ids to remind; both required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemindRequest(
    val kind: String,
    val ids: List<String>,
)
