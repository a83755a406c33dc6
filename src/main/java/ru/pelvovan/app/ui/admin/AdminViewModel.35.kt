package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.StaffCertificate
import ru.pelvovan.app.data.remote.clearCertificateHistory
import ru.pelvovan.app.data.remote.deleteCertificate
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(AdminState())

    fun deleteCertificate(certificate: StaffCertificate) {
        viewModelScope.launch {
            runCatching { api.deleteCertificate(certificate.id) }
            .onSuccess {
                _state.update { it.copy(success = "Справка удалена") }
                // Both lists are reloaded only after the server confirms the delete. A failure
                // leaves them untouched and only sets error.
                loadArchive()
                refresh()
            }
            .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }

    fun clearCertificateArchive() {
        viewModelScope.launch {
            runCatching { api.clearCertificateHistory() }
                .onSuccess { response ->
                    _state.update {
                        // A zero count gets its own message rather than a pluralised zero. Any
                        // positive count is worded through plural with the three Russian noun
                        // forms.
                        it.copy(success = if (response.removed > 0) "Удалено ${response.removed.plural("справка", "справки", "справок")}" else "Удалять было нечего")
                    }
                    loadArchive()
                    refresh()
                }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
        }
    }

}
