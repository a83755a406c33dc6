/*
 * Month in a start plan: its period and label, both empty by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StartPlanMonth(
    val period: String = "",
    val label: String = "",
)
