package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiClient
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.data.remote.StaffCertificate
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel : ViewModel() {
    private val api: ApiService = ApiClient.service
    private val _state = MutableStateFlow(AdminState())
    private var searchSeq = 0
    fun search(query: String, by: String) {
        // Each call takes a new number; a response is applied only if no newer search started
        // meanwhile, so a slow older reply never overwrites newer results.
        val seq = ++searchSeq
        // Если ищем по «всем» и в запросе указан номер ребёнка — ищем по нему
        // с критерием «account».
        val normalized = if (by == "any") kidNoQuery(query) else query
        val normalizedBy = if (by == "any" && kidNoAsked(query) != null) "account" else by
        viewModelScope.launch {
            // A blank query is sent as null rather than an empty string.
            runCatching { api.clients(normalized.ifBlank { null }, normalizedBy).items }
                .onSuccess { if (seq == searchSeq) _state.update { s -> s.copy(clients = it, clientsLoaded = true, searchError = null) } }
                .onFailure { e ->
                    if (seq != searchSeq) return@onFailure
                    // The previous client list stays in state; only clientsLoaded and the error
                    // message change.
                    _state.update { it.copy(clientsLoaded = false, searchError = userMessage(e)) }
                }
        }
    }

    /** Одобрение/отказ по справке спортсмена. */
    fun review(certificate: Certificate, approved: Boolean, note: String? = null, resolution: String? = null, validTo: String? = null, cells: SickCellsChoice? = null) {
        submitReview(certificate.id, certificate.kind, certificate.athleteName, approved, note, resolution, validTo, cells)
    }

    /** Одобрение/отказ по справке сотрудника (без перерасчёта). */
    fun review(certificate: StaffCertificate, approved: Boolean, note: String? = null) {
        // Staff certificates pass no resolution or validTo.
        submitReview(certificate.id, certificate.kind, certificate.athleteName, approved, note, null, null)
    }

}
