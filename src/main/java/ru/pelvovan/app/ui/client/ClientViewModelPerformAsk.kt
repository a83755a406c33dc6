/*
 * Adds the ask flow to ClientViewModel, where one guarded call does the upload and the question
 * and its outcome is written into the shared state.
 */
package ru.pelvovan.app.ui.client

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.userMessage

// Uploads the optional attachment first, then sends the question with its id.
suspend fun ClientViewModel.performAsk(file: PickedFile?, body: String, topic: String) {
    // A failed upload throws inside chat, so it reaches the same failure branch and no question is
    // sent.
    suspend fun chat() = api.ask(body, file?.let { api.uploadFile(shrinkOffMain(it), "other") }?.id, topic)
    runCatching { chat() }.onSuccess {
        _state.update {
            it.copy(
                busy = false,
                askSent = true,
                notice = "Вопрос отправлен администратору.",
            )
        }
        loadChat()
        // The feed is reloaded only for the "office" chat kind.
        if (_state.value.chatKind == "office") loadChatFeed()
    }.onFailure { e -> _state.update { it.copy(busy = false, error = e.userMessage()) } }
}
