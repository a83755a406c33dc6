package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.ChatClientRow
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.data.remote.ChatPeerRow
import ru.pelvovan.app.data.remote.ClientRow

/** Открытая переписка администратора: с семьёй или ([coach]) с тренером. */
data class QuestionsThread(val id: String, val name: String, val coach: Boolean)

/** «Чаты» администратора: вопросы семей, поиск семьи, переписка с тренерами. */
data class QuestionsState(
    val clients: List<ChatClientRow> = emptyList(),
    val clientsLoading: Boolean = true,
    val query: String = "",
    val found: List<ClientRow>? = null,
    val coaches: List<ChatPeerRow> = emptyList(),
    val coachesLoading: Boolean = true,
    val open: QuestionsThread? = null,
    val messages: List<ChatMessage> = emptyList(),
    val messagesLoading: Boolean = false,
    val sending: Boolean = false,
    val sent: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
