/*
 * Suggested first month: a target string, empty by default, and an optional start date.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FirstMonthSuggest(
    val target: String = "",
    @SerialName("start_date") val startDate: String? = null,
)
