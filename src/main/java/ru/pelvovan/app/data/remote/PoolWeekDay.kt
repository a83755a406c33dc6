/*
 * One date in the week view with its weekday and items.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolWeekDay(
    val date: String = "",
    val weekday: Int = 0,
    val items: List<PoolWeekItem> = emptyList(),
)
