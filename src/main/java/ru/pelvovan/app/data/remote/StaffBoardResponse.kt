/*
 * Staff board rows, an empty list when the key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StaffBoardResponse(
    val items: List<StaffBoardMember> = emptyList(),
)
