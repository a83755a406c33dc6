package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.reopenCertificate
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(AdminState())

    fun reopen() {
        // Acts only while the reopen sheet is open, and a tap during a running request is ignored
        // through busy.
        val ask = _state.value.reopen ?: return
        if (ask.busy) return

        val preview = ask.preview
        // Needs a loaded preview and no result yet, so a finished reopen is never sent again.
        if (preview == null || ask.done != null) return
        _state.update { it.copy(reopen = ask.copy(busy = true)) }
        viewModelScope.launch {
            runCatching { api.reopenCertificate(ask.cert.id) }
                .onSuccess { r ->
                    val toast = r.toast?.takeIf { it.isNotBlank() }
                        ?: "${ask.cert.athleteName ?: "Справка"}: больничный снова на проверке — он в «Больничных»."
                    // Unchecked items or a non-blank receipt failure keep the sheet open to show
                    // the result, with the chosen toast stored in it.
                    val stillBlocked = r.leftToCheck.isNotEmpty() ||
                        r.receipts?.failed?.isNotBlank() == true
                    _state.update {
                        if (stillBlocked) {
                            it.copy(reopen = ask.copy(busy = false, done = r.copy(toast = toast)))
                        } else {
                            // Clean reopen: close and confirm via the global toast.
                            it.copy(reopen = null, message = toast)
                        }
                    }
                    // Both reloads run whether the sheet stays open or closes.
                    loadArchive()
                    refresh() // back into the pending Больничные review queue
                }
                .onFailure { e -> reopenRefused(ask.cert.id, e, sent = true) }
        }
    }

    /** Dismiss the sheet and just leave the archive. */
    fun closeReopen() {
        _state.update { it.copy(reopen = null) }
    }

    /**
     * Handles a reopen the server refused: closes the sheet if it still shows this certificate,
     * reports the error (as a message on a 409 conflict, otherwise as an error) and re-fetches the
     * archive; a conflict also refreshes the lists.
     */
    private suspend fun reopenRefused(certId: String, e: Throwable, sent: Boolean) {
        val msg = e.userMessage()
        // Null for failures without an HTTP response, so those count as neither conflict nor
        // missing endpoint and land in error.
        val status = (e as? ResponseException)?.response?.status?.value

        // 409 CONFLICT: the certificate can no longer be reopened.
        val gone = status == 409
        // A 404 with a raw "Cannot …" body or "Не найдено" means the server has no reopen endpoint.
        val noEndpoint = status == 404 && (msg.startsWith("Cannot ") || msg == "Не найдено")

        val report = if (noEndpoint) {
            "Этот сервер ещё не умеет возвращать больничный на проверку — ничего не изменено."
        } else {
            msg
        }
        // A 409 goes to message and anything else to error; the other field keeps its previous
        // value.
        _state.update { s ->
            s.copy(
                // Close the sheet only when it still shows this certificate.
                reopen = s.reopen?.takeUnless { it.cert.id == certId },
                message = report.takeIf { gone } ?: s.message,
                error = report.takeUnless { gone } ?: s.error,
            )
        }
        if (gone) {
            loadArchive()
            refresh()
        } else if (sent) {
            loadArchive()
        }
    }
}
