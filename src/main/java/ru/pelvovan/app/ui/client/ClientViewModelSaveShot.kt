package ru.pelvovan.app.ui.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import ru.pelvovan.app.SaveOutcome
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.mediaFileBytes
import ru.pelvovan.app.data.remote.userMessage

/** Получает байты фото (из открытого просмотра или из сети) и сохраняет их в галерею в фоне. */
internal suspend fun ClientViewModel.runSaveShot(opened: ViewedFile?, postId: String, fileId: String) {
    // Any throw here, including a null opened.bytes or a failed download, skips the outcome
    // mapping and goes to onFailure, which still clears mediaSaving.
    runCatching {
        // Файл уже открыт во вьюере — берём его байты, иначе загружаем с сервера.
        val (bytes, mime) = if (opened != null) opened.bytes!! to opened.mime.orEmpty()
        else api.mediaFileBytes(postId, fileId)
        // Saving runs on Dispatchers.Default, off the caller's dispatcher.
        withContext(Dispatchers.Default) { saveShotSave(bytes, fileId, mime) }
    }.onSuccess { outcome ->
        _state.update {
            it.copy(
                mediaSaving = false,
                notice = when (outcome) {
                    SaveOutcome.Saved -> "Сохранено в галерею, альбом «Лагуна»"
                    // Shared sets notice to null, so no message is shown.
                    SaveOutcome.Shared -> null
                    SaveOutcome.Failed -> "Сохранить не удалось"
                },
            )
        }
    }.onFailure { e ->
        _state.update { it.copy(mediaSaving = false, error = userMessage(e)) }
    }
}
