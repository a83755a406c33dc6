/*
 * Immutable state for the sessions admin screen: the session list for one date, plus one session's
 * details with their own loading and error fields.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.SessionDetails

/**
 * Defaults start with loading true and loaded false, so the first render shows a loading state for
 * today's date.
 */
data class SessionsState(
    val date: String = today(),
    val loading: Boolean = true,
    val loaded: Boolean = false,
    val sessions: List<Session> = emptyList(),
    val revision: Int = 0,
    val details: SessionDetails? = null,
    val detailsLoading: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val detailsError: String? = null,
)
