package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.containsFolded
import ru.pelvovan.app.core.design.phoneOrContains
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.certificateArchive
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(
    internal val api: ApiService,
) : ViewModel() {
    internal val _state = MutableStateFlow(AdminState())
    private var archiveSeq = 0

    internal fun loadArchive() {
        // Строка поиска — и для запроса к серверу, и для локальной фильтрации
        // обработанных заявок: ищет по автору (who/имени) и по телефону.
        val q = _state.value.archiveQuery.trim().ifBlank { null }
        // Each call takes a new number before launching, so any later call makes this one's result
        // stale; loading stays true until the newest request finishes.
        val requestSeq = ++archiveSeq
        _state.update { s -> s.copy(archiveLoading = true, archiveFailed = false) }
        viewModelScope.launch {
            runCatching {
                val certs = api.certificateArchive(q).items
                // Certificates are filtered by the server with q, but processed requests come back
                // unfiltered and are filtered below. If any of the three calls fails, the whole
                // load fails.
                val processed = api.requestsByStatus("approved").items + api.requestsByStatus("rejected").items
                certs to processed
            }.onSuccess { (certs, processed) ->
                // Ответ поиска приходит не по порядку: поставленный позже
                // запрос не должен быть затёрт результатом прежнего.
                if (requestSeq != archiveSeq) return@onSuccess
                val requests = processed.filter { r ->
                    q == null ||
                            r.who.containsFolded(q) ||
                            (r.authorName ?: "").containsFolded(q) ||
                            phoneOrContains(q, r.authorPhone, r.payload?.phone)
                }
                _state.update { s ->
                    s.copy(
                        archiveLoading = false,
                        archiveCertificates = certs,
                        archiveRequests = requests,
                    )
                }
            }.onFailure { e ->
                if (requestSeq != archiveSeq) return@onFailure
                // On failure the previous certificate and request lists are kept.
                _state.update { s ->
                    s.copy(archiveLoading = false, archiveFailed = true, error = e.userMessage())
                }
            }
        }
    }

}
