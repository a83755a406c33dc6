/*
 * One month of a sick recalculation, with counts, amount and flags. Price and was stay null when
 * absent, and amount defaults to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SickMonthPart(
    val month: String = "",
    val period: String = "",
    @SerialName("group_name") val groupName: String? = null,
    val missed: Int = 0,
    val lessons: Int = 0,
    val amount: Double = 0.0,
    val price: Double? = null,
    val receipts: Int = 0,
    val failed: Boolean = false,
    val was: Double? = null,
    val changed: Boolean = false,
)
