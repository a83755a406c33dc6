/*
 * Wraps the per-month SickReceiptChange list, empty when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RecalcReceiptsMark(
    val months: List<SickReceiptChange> = emptyList(),
)
