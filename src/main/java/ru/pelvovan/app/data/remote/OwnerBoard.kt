/*
 * Owner dashboard: summary is required, while staff, lanes and groups may be missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OwnerBoard(
    val summary: OwnerSummary,
    val staff: List<StaffMember> = emptyList(),
    val lanes: LanesResponse? = null,
    val groups: List<Group> = emptyList(),
)
