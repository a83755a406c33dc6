package ru.pelvovan.app.ui.admin.sections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

import ru.pelvovan.app.data.remote.userMessage

/** Сохранить слово дня [call]; при успехе записать результат в состояние и вызвать [onDone], при ошибке показать сообщение. */
private suspend fun CoroutineScope.saveSaying(
    call: suspend () -> String,
    model: PoolSettingsViewModel,
    onDone: () -> Unit,
) {
    // runCatching also catches cancellation, which then shows up as a save error.
    runCatching { call() }
        .onSuccess { done ->
            model._state.update {
                it.copy(
                    sayingSaving = false,
                    sayingDone = done,
                )
            }
            // Runs only after sayingDone is stored.
            onDone()
        }
        .onFailure { e ->
            val why = userMessage(e).ifBlank { "Не сохранилось — попробуйте ещё раз" }
            // A blank userMessage falls back to the fixed text; sayingSaving clears on both paths.
            model._state.update {
                it.copy(sayingSaving = false, sayingErr = why)
            }
        }
}
