/*
 * Serializable money table of month labels and rows; absent fields decode to empty lists or null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyMatrix(
    val months: List<String> = emptyList(),
    val items: List<MoneyRow> = emptyList(),
    val before: MoneyBefore? = null,
    @SerialName("unpaid_now") val unpaidNow: List<String>? = null,
)
