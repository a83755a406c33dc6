/*
 * Immutable state of the coach personal view: summary and overview data, loading and busy flags,
 * and failure and message texts.
 */
package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.PersonalOverview
import ru.pelvovan.app.data.remote.PersonalSummary

data class CoachPersonalState(
    val summary: PersonalSummary? = null,
    val data: PersonalOverview? = null,
    val loading: Boolean = false,
    val failed: String? = null,
    val busy: Boolean = false,
    val showList: Boolean = false,
    val message: String? = null,
)
