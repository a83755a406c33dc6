/*
 * Result of changing a start date: changed months, issued receipts, a notified flag and facts.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StartDateDone(
    val date: String = "",
    val changed: List<StartDateChanged> = emptyList(),
    val issued: StartDateIssued? = null,
    val notified: Boolean = false,
    val facts: StartDateFacts? = null,
)
