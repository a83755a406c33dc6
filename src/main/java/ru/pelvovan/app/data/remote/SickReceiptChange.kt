/*
 * A receipt changed by a sick recalculation, with the amount now and the amount it was; changed
 * defaults to false.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SickReceiptChange(
    val month: String = "",
    val period: String = "",
    @SerialName("group_name") val groupName: String? = null,
    val amount: Double = 0.0,
    val was: Double = 0.0,
    val changed: Boolean = false,
)
