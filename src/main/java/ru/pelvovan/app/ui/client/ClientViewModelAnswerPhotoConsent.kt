package ru.pelvovan.app.ui.client

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.answerPhotoConsent
import ru.pelvovan.app.data.remote.userMessage

/**
 * Отправляет согласие и перечитывает спортсменов. При успехе сохраняем подтверждающий
 * текст, чтобы спортсмен увидел, что его выбор принят. При ошибке сбрасываем флаг
 * запроса согласия и показываем сообщение об ошибке (`errorMessage`).
 */
suspend fun ClientViewModel.answerPhotoConsentAndReload(asked: List<Athlete>, consent: Boolean) {
    // In the per-athlete loop, a failing call skips the remaining athletes, but answers already
    // sent stay sent.
    runCatching {
        // Only the count is compared, not which athletes were asked; a match sends one answer
        // without an id.
        if (asked.size == _state.value.athletes.count { !it.guarded }) {
            api.answerPhotoConsent(consent)
        } else {
            // Спрошены не все разрешённые спортсмены — отвечаем за каждого
            // показанного спортсмена отдельно.
            asked.forEach { api.answerPhotoConsent(consent, it.id) }
        }
    }.onSuccess {
        _state.update {
            it.copy(
                photoConsentAsk = null,
                photoConsentBusy = false,
                notice = consentSavedText(consent),
            )
        }
        // Reload runs after the state update, so the saved message is already set when athletes
        // are reread.
        runCatching { reloadAthletes() }
    }.onFailure { e ->
        photoConsentAsked = false
        _state.update {
            it.copy(
                photoConsentAsk = null,
                photoConsentBusy = false,
                error = userMessage(e),
            )
        }
    }
}
