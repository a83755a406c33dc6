package ru.pelvovan.app.ui.support

import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.data.remote.SupportClient
import ru.pelvovan.app.data.remote.SupportRecipients
import ru.pelvovan.app.data.remote.SupportThread
import ru.pelvovan.app.data.remote.SupportThreadStatus

/**
 * Состояние центра поддержки.
 */
data class SupportState(
    val loading: Boolean = true,
    val threads: List<SupportThread> = emptyList(),
    val waitingCount: Int = 0,
    val error: String? = null,
    val open: SupportThread? = null,
    val compose: List<ChatMessage> = emptyList(),
    val client: SupportClient? = null,
    val threadStatus: SupportThreadStatus? = null,
    val statusBusy: Boolean = false,
    val threadLoading: Boolean = false,
    val threadError: String? = null,
    val sending: Boolean = false,
    val sent: Boolean = false,
    val viewing: ViewedFile? = null,
    val message: String? = null,
    /** Получатели нового сообщения. */
    val recipients: SupportRecipients? = null,
    val writing: Boolean = false,
    val writeError: String? = null,
    val writeDone: Boolean = false,
)
