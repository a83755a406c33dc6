/*
 * Coach chat rows plus a waiting count, empty or zero by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatCoachList(
    val items: List<ChatCoachRow> = emptyList(),
    val waiting: Int = 0,
)
