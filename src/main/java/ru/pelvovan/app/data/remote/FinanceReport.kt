/*
 * Finance report with totals, a payments count, and monthly and per-category lists.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Totals here are doubles while the list items carry text amounts; marginPercent stays null when
 * absent.
 */
@Serializable
data class FinanceReport(
    val from: String? = null,
    val to: String? = null,
    val income: Double = 0.0,
    val expense: Double = 0.0,
    val profit: Double = 0.0,
    @SerialName("margin_percent") val marginPercent: Int? = null,
    @SerialName("payments_count") val paymentsCount: Int = 0,
    val monthly: List<FinanceMonth> = emptyList(),
    @SerialName("by_category") val byCategory: List<FinanceCategoryTotal> = emptyList(),
)
