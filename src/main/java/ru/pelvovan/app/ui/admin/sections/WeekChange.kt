/*
 * Value holder for one session: dates, time, group, text, an optional reason and a RowStatus tone.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.RowStatus

internal data class WeekChange(
    val sessionId: String,
    val date: String,
    val openDate: String,
    val time: String,
    val group: String,
    val text: String,
    val reason: String?,
    val tone: RowStatus,
)
