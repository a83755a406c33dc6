/*
 * One expense entry; its amount arrives as text defaulting to "0", and spentOn is a string.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * coachName, groupName and comment are nullable and default to null.
 */
@Serializable
data class ExpenseItem(
    val id: String = "",
    val category: String = "",
    val amount: String = "0",
    @SerialName("spent_on") val spentOn: String = "",
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    val comment: String? = null,
)
