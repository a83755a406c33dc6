package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.phoneQueryDigits
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.answerPhotoConsent
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(AdminState())

    suspend fun findClients(query: String): List<ClientRow> {
        val trimmed = query.trim()
        val phoneDigits = phoneQueryDigits(trimmed)
        // Телефон из 11 цифр с ведущей 8 приводится к виду с ведущей 7
        val searchQuery = when {
            phoneDigits == null -> trimmed
            // For example, 89161234567 becomes 79161234567. Other digit strings, including
            // 10-digit ones, pass unchanged.
            phoneDigits.length == 11 && phoneDigits.startsWith("8") -> "7" + phoneDigits.drop(1)
            else -> phoneDigits
        }.takeIf { it.isNotBlank() }

        // A blank or whitespace-only query reaches the API as null, not as an empty string.
        return api.clients(searchQuery, "any", true).items
    }

    fun setPhotoConsent(athleteId: String, allowed: Boolean) {
        viewModelScope.launch {
            runCatching { answerPhotoConsent(api, allowed, athleteId) }
                .onSuccess {
                    val msg = if (allowed) "Отмечено: съёмку разрешили" else "Отмечено: от съёмки отказались"
                    _state.update { it.copy(actionMessage = msg) }
                    // The card is reopened only after a successful save. A failure leaves it as it
                    // was.
                    openCard(athleteId)
                }.onFailure { err ->
                    val msg = userMessage(err).ifBlank {
                        "Этот сервер ещё не умеет отмечать согласие на съёмку — ничего не сохранено."
                    }
                    // A blank error text from userMessage is replaced with the fixed fallback
                    // above.
                    _state.update { it.copy(actionError = msg) }
                }
        }
    }

}
