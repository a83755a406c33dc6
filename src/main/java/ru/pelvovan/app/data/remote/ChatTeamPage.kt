/*
 * Page of team chat messages, empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatTeamPage(
    val items: List<ChatTeamMessage> = emptyList(),
)
