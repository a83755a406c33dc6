/*
 * Immutable state for the owner's staff shifts screen; starts loading with no items.
 */
package ru.pelvovan.app.ui.owner

import ru.pelvovan.app.data.remote.StaffBoardMember

data class OwnerShiftsState(
  val loading: Boolean = true,
  val items: List<StaffBoardMember> = emptyList(),
  val message: String? = null,
  val error: String? = null,
)
