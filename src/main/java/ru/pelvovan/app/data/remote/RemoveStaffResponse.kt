/*
 * Reply to removing staff: ok, an optional reason and a list of GroupRef entries.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoveStaffResponse(
    val ok: Boolean = true,
    val reason: String? = null,
    val groups: List<GroupRef> = emptyList(),
)
