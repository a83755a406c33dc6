/*
 * Owner finance bundle made of a report, money by coach, expenses, categories, coaches, LTV and
 * churn. Every part defaults to empty or null, so a partial response still decodes.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OwnerFinance(
    val report: FinanceReport? = null,
    @SerialName("by_coach") val byCoach: List<CoachMoney> = emptyList(),
    val expenses: List<ExpenseItem> = emptyList(),
    val categories: List<ExpenseCategory> = emptyList(),
    val coaches: List<StaffBoardMember> = emptyList(),
    val ltv: LtvResponse? = null,
    val churn: List<ChurnMonth> = emptyList(),
)
