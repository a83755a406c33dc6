/*
 * Holds a coach requests screen's state as one immutable value: requests with counts, groups with
 * their own loading and failure flags, and an optional signup form, family hint and sent request.
 */
package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.CoachFamilyHint
import ru.pelvovan.app.data.remote.CoachRequestCounts
import ru.pelvovan.app.data.remote.CoachRequestItem
import ru.pelvovan.app.data.remote.Group

/**
 * Lists start empty and optional parts null.
 */
data class CoachRequestsState(
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val failed: Boolean = false,
    val items: List<CoachRequestItem> = emptyList(),
    val counts: CoachRequestCounts = CoachRequestCounts(),
    val groups: List<Group> = emptyList(),
    val groupsLoading: Boolean = false,
    val groupsFailed: Boolean = false,
    val form: CoachSignupForm? = null,
    val hint: CoachFamilyHint? = null,
    val sent: SentCoachRequest? = null,
)
