package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.data.remote.Client
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.MissingBike
import ru.pelvovan.app.data.remote.Req
import ru.pelvovan.app.data.remote.Summary
import ru.pelvovan.app.data.remote.userMessage

/**
 * Carries every result out of runCatching so the state changes in a single update. missingLoaded
 * is false when the missing list failed, which tells that case apart from an empty list.
 */
internal class Loaded(
    val summary: Summary,
    val pending: List<Certificate>,
    val clients: List<ClientRow>,
    val groups: List<Group>,
    val requests: List<Req>,
    val returned: List<Req>,
    val staff: List<Client>,
    val missing: List<MissingBike>,
    val missingLoaded: Boolean
)

class AdminViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(AdminState())

    // Resets the state to loading, fetches the admin data in one coroutine and publishes either
    // the loaded data or an error message; the unread and pending-profile loads start right away.
    fun refresh() {
        // Clearing error here keeps the message from the last attempt from showing while the new
        // load runs.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // The five calls below run one after another. If any of them throws, only the error is
            // published, and the other state fields keep their previous values.
            runCatching {
                val summary = api.summary()
                val pending = api.pendingCertificates().items
                val clients = api.clients(null).items
                val groups = api.groups().items
                val requests = api.requests().items
                // Ошибка загрузки возвращённых заявок не роняет весь экран — берём пустой список.
                val returned = runCatching { api.requestsByStatus("returned").items }
                    .getOrDefault(emptyList())
                // Список сотрудников; при ошибке — пустой.
                val staff = runCatching { api.staff().items }.getOrDefault(emptyList())
                // Свод «не допущены»: при неудаче — пустой список и missingLoaded = false,
                // общий state остальных вкладок не страдает.
                val missingResult = runCatching { api.missing().items }
                Loaded(summary, pending, clients, groups, requests, returned, staff,
                    missingResult.getOrDefault(emptyList()), missingResult.isSuccess)
            }.onSuccess { l ->
                _state.update { it.copy(
                    loading = false,
                    summary = l.summary,
                    pending = l.pending,
                    clients = l.clients,
                    allClients = l.clients,
                    clientsLoaded = true,
                    groups = l.groups,
                    requests = l.requests,
                    returned = l.returned,
                    staff = l.staff,
                    missing = l.missing,
                    missingLoaded = l.missingLoaded,
                ) }
            }.onFailure { e ->
                _state.update { it.copy(
                    loading = false,
                    error = e.userMessage(),
                ) }
            }
        }
        loadUnread()
        loadPendingProfiles()
    }

}
