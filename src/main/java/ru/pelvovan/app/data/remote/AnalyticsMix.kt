package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

// ── Миксы групп для аналитики ──────────────────────────────────────────
//
// Разбивка за месяц по направлениям и возрастам плюс итоги.

@Serializable
data class AnalyticsMix(
    val month: String = "",
    val directions: List<AnalyticsMixRow> = emptyList(),
    val ages: List<AnalyticsMixRow> = emptyList(),
    val totals: AnalyticsMixTotals = AnalyticsMixTotals(),
)
