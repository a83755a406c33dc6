package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.StaffCertificate
import ru.pelvovan.app.data.remote.StaffReviewRequest
import ru.pelvovan.app.data.remote.reopenPreview
import ru.pelvovan.app.data.remote.reviewCertificate
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.common.recountDoneText

class AdminViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(AdminState())

    /**
     * Отправляет проверку сертификата и показывает итог перерасчёта:
     * зелёным уведомлением, если он прошёл, или ошибкой, если упал.
     */
    internal suspend fun submitRecount(certificate: StaffCertificate, body: StaffReviewRequest, asked: Boolean) {
        runCatching { api.reviewCertificate(certificate.id, body) }
            .onSuccess { r ->
                val done = recountDoneText(certificate.athleteName ?: "", r, asked)
                // A recount counts as failed only when failed text is present and not blank; null
                // or blank means it went through.
                val failed = r.recalcManual?.failed?.isNotBlank() == true
                _state.update {
                    it.copy(
                        recountNotice = if (!failed) done else null,
                        // Перерасчёт упал — отдельно от зелёной «выполнен», видно и явно.
                        error = if (failed) done else it.error,
                    )
                }
                // Reload the archive even when the recount failed, because the review itself was
                // accepted.
                loadArchive()
            }
            .onFailure { e ->
                _state.update { it.copy(error = e.userMessage()) }
            }
    }

    /**
     * Открывает выбор повторного открытия сертификата и подгружает его предпросмотр.
     * Отказ API разбирается в [reopenRefused].
     */
    fun askReopen(certificate: StaffCertificate) {
        // Ignore a second request while a preview or choice is already open.
        if (_state.value.reopen != null) return // уже идёт предпросмотр/выбор повода
        _state.update { it.copy(reopen = ReopenAsk(cert = certificate)) }
        viewModelScope.launch {
            runCatching { api.reopenPreview(certificate.id) }
                .onSuccess { preview ->
                    _state.update {
                        val cur = it.reopen
                        // Drop the preview if the dialog was closed or switched to another
                        // certificate while the request was running.
                        if (cur == null || cur.cert.id != certificate.id) it
                        else it.copy(reopen = cur.copy(preview = preview))
                    }
                }
                .onFailure { e ->
                    reopenRefused(certificate.id, e, sent = false)
                }
        }
    }

}
