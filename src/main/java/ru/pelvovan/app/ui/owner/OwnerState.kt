/*
 * Immutable state of the owner screen: a loading flag, the fetched summary, staff, lanes and
 * groups, an info message and an error text. It also holds a busy flag for a staff role action in
 * progress and the list of coaches available for assignment.
 */
package ru.pelvovan.app.ui.owner

import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.LanesResponse
import ru.pelvovan.app.data.remote.OwnerSummary
import ru.pelvovan.app.data.remote.StaffCoach
import ru.pelvovan.app.data.remote.StaffMember

/**
 * Defaults describe the first load: loading is true, lists are empty and nullable fields are null,
 * so a fresh instance renders as "fetching" until data arrives.
 */
data class OwnerState(
    val loading: Boolean = true,
    val summary: OwnerSummary? = null,
    val staff: List<StaffMember> = emptyList(),
    val lanes: LanesResponse? = null,
    val groups: List<Group> = emptyList(),
    val message: String? = null,
    val error: String? = null,
    /** Действие с ролью сотрудника в процессе / список тренеров для назначения. */
    val roleBusy: Boolean = false,
    val coaches: List<StaffCoach> = emptyList(),
)
