package ru.pelvovan.app.ui.client

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.secondParentAsk
import ru.pelvovan.app.data.remote.userMessage

/**
 * Подать (или переподать) заявку: сначала сохраняем черновик ДД (если форма была),
 * затем подаём. Успех → подтверждение + обновление дашборда. Отказ → сообщение
 * об ошибке и [reopenIfStale] для анкеты.
 */
internal suspend fun ClientViewModel.submitRequestBody(form: DocumentsForm?, id: String) {
    // A failed draft save also lands in onFailure, so an unsaved form is never submitted.
    runCatching {
        form?.let { f ->
            val saved = api.saveDocuments(f.athleteId, f.values, f.updatedAt)
            // Only the same athlete's draft is marked saved; if the server returns no updatedAt,
            // the old one stays.
            _state.update { st ->
                st.copy(
                    documents = st.documents?.let { d ->
                        if (d.athleteId == f.athleteId) d.copy(
                            baseline = f.values,
                            isSaved = true,
                            canSubmit = true,
                            updatedAt = saved.updatedAt ?: d.updatedAt
                        ) else d
                    }
                )
            }
        }
        api.submitRequest(id)
    }.onSuccess {
        _state.update {
            it.copy(
                documents = null,
                submitting = false,
                savedNotice = "Заявка отправлена. Администратор ответит в приложении."
            )
        }
        refresh()
    }.onFailure { err ->
        val match = err.secondParentAsk()
        if (match != null) {
            // Требуется второй родитель: не ошибка, а приглашение прикрепить его.
            _state.update { it.copy(submitting = false, askAccessFor = AccessAsk(id, match)) }
            // A second-parent ask sets no error and skips reopenIfStale.
            return@onFailure
        }
        _state.update { it.copy(submitting = false, error = err.userMessage()) }
        // Without a form there is no draft to reopen.
        if (form != null) reopenIfStale(err, form.athleteId)
    }
}
