package ru.pelvovan.app.ui.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.SessionStore

/**
 * Очередь праздничного эффекта «день рождения»: держит в памяти один ожидающий id.
 */
class BirthdayFxViewModel(
    private val session: SessionStore,
) : ViewModel() {

    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending.asStateFlow()

    /**
     * Выбирает первый id, для которого эффект ещё не показан. id хранится только В ПАМЯТИ,
     * а помечается обработанным уже когда эффект отыграл ([done]).
     */
    fun offer(ids: List<String>) {
        // One effect at a time: offers are ignored while an id is pending or when the list is
        // empty.
        if (ids.isEmpty() || _pending.value != null) return
        viewModelScope.launch {
            // If reading the shown set fails, nothing counts as shown, so an effect may replay.
            val seen = runCatching { session.shownNoticeEffects() }.getOrDefault(emptySet())
            // The "bday:" key format must match the one written in done.
            val fresh = ids.firstOrNull { "bday:$it" !in seen } ?: return@launch
            _pending.value = fresh
        }
    }

    fun done(id: String) {
        // A failed mark is ignored, so the same id may be offered again.
        _pending.value = null
        viewModelScope.launch { runCatching { session.markNoticeEffect("bday:$id") } }
    }
}
