package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ответ со списком отчётов и счётчиками. */
@Serializable
data class CoachAbsenceReports(
    val items: List<CoachAbsenceReport> = emptyList(),
    val counts: CoachAbsenceCounts? = null,
    val ready: Boolean = true,
)
