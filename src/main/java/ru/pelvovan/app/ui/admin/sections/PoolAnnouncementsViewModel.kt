package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.common.noticeImage

internal class PoolAnnouncementsViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(AnnouncementsState())
    val state = _state.asStateFlow()

    fun load() {
        // Clear any earlier error so it does not linger while the new request runs.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // runCatching wraps both the request and the body decoding, so either failure ends
            // loading and sets message.
            runCatching { api.client.get("pool-settings/site/announcements").body<AdminAnnouncements>().items }
                .onSuccess { items -> _state.update { it.copy(loading = false, items = items) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.userMessage()) } }
        }
    }

    /** Открыть объявление с полной картинкой (по ссылке превью). */
    fun open(a: AdminAnnouncement) {
        // Reset image first so the previous announcement's picture is not shown while this one
        // loads.
        _state.update { it.copy(open = a, image = null) }
        viewModelScope.launch {
            val img = api.noticeImage(a.preview?.image?.url)
            // картинку ставим, только если открыто всё ещё то же объявление
            _state.update { if (it.open?.id == a.id) it.copy(image = img) else it }
        }
    }

    /**
     * Clears image too, so the next open starts without a picture.
     */
    fun close() = _state.update { it.copy(open = null, image = null) }
}
