package ru.pelvovan.app.ui.support

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.shrinkImage
import ru.pelvovan.app.data.remote.SupportThread
import ru.pelvovan.app.data.remote.supportReply
import ru.pelvovan.app.data.remote.userMessage

/**
 * Ответ в существующий тред поддержки: сжимаем и загружаем вложения,
 * затем отправляем реплику с id загруженных файлов и перезагружаем тред.
 */
internal suspend fun SupportViewModel.replyToSupport(thread: SupportThread, text: String, files: List<PickedFile>) {
    runCatching {
        // Files upload one at a time in list order; any failure skips the reply and goes to
        // onFailure.
        val uploaded = files.map { f ->
            val shrunk = withContext(Dispatchers.Default) { shrinkImage(f) }
            api.uploadFile(shrunk, "other").id
        }
        api.supportReply(thread.clientId, text.trim(), uploaded)
    }.onSuccess {
        val confirm = if (isGuest(thread)) guestReplyWords(guestContactLine(thread.phone, thread.contact))
            else "Ответ отправлен"
        _state.update {
            // флаг выставляется только если открыт именно этот тред
            it.copy(sending = false, sent = it.open?.clientId == thread.clientId, message = confirm)
        }
        // The thread is reloaded only after a successful reply.
        reloadThread(thread.clientId)
    }.onFailure { t ->
        _state.update { it.copy(sending = false, message = t.userMessage()) }
    }
}
