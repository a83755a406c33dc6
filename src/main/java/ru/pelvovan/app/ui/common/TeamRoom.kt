package ru.pelvovan.app.ui.common

import ru.pelvovan.app.data.remote.ChatTeamMessage

/** Общая комната тренеров: лента и состояние загрузки и отправки; [firstFresh] — первое непрочитанное или -1. */
data class TeamRoom(
    val messages: List<ChatTeamMessage> = emptyList(),
    val firstFresh: Int = -1,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val error: String? = null,
    val cleared: Boolean = false,
    val sending: Boolean = false,
    val sent: Boolean = false,
)
