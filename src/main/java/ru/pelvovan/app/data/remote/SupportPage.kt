/*
 * One page of a support chat: messages, the thread status with its time, and who took the thread.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportPage(
    val items: List<ChatMessage> = emptyList(),
    val status: String? = null,
    @SerialName("status_at") val statusAt: String? = null,
    @SerialName("taken_by_name") val takenByName: String? = null,
)
