package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.IssueSubscriptionRequest
import ru.pelvovan.app.data.remote.groupsCsv
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(AdminState())
    /** Номер последнего запроса цены: ответы на устаревшие запросы отбрасываются. */
    private var priceRequest = 0

    /** Выгрузить таблицу групп в CSV. Файл кладётся в состояние, экран сохранит его сам. */
    fun exportGroups() {
        // The placeholder is set before launching so that success can fill it in. If closeExport
        // clears it meanwhile, it.export?.copy yields null and the downloaded bytes are dropped.
        _state.update { it.copy(export = ViewedFile(name = "groups-csv", kindLabel = "Группы · таблица", loading = true)) }
        viewModelScope.launch {
            runCatching { groupsCsv(api) }
                .onSuccess { bytes ->
                    _state.update { it.copy(export = it.export?.copy(loading = false, bytes = bytes, mimeType = "text/csv")) }
                }
                .onFailure { e ->
                    _state.update { it.copy(export = null, error = e.userMessage()) }
                }
        }
    }

    /** Закрыть просмотр выгрузки. */
    fun closeExport() = _state.update { it.copy(export = null) }

    /** Открыть окно продажи. */
    fun openSell() = _state.update {
        // Clearing price keeps a price from an earlier opening from showing before a new one
        // loads.
        it.copy(
            sheetOpen = true,
            price = null,
        )
    }

    /** Закрыть окно продажи. */
    fun closeSell() = _state.update { s ->
        s.copy(
            sheetOpen = false,
            price = null,
            // пересечение, открытое с карты, при закрытии сбрасывается
            overlap = s.overlap?.takeIf { !it.fromCard },
        )
    }

    /** Запросить цену абонемента на [months] месяцев с даты [validFrom]. */
    fun loadPrice(athleteId: String, months: Int, validFrom: String?) {
        val req = ++priceRequest
        _state.update { it.copy(price = null, priceLoading = true) }
        viewModelScope.launch {
            val result = runCatching {
                api.getPrices(athleteId = athleteId, months = months, validFrom = validFrom)
            }
            // A later loadPrice call bumps priceRequest, so this older response is dropped and
            // cannot overwrite the newer price; priceLoading stays true until the latest request
            // returns.
            if (req != priceRequest) return@launch
            // On failure price becomes null and loading ends; no error is set.
            _state.update { it.copy(price = result.getOrNull(), priceLoading = false) }
        }
    }

    /** Продать абонемент спортсмену. */
    fun sell(athleteId: String, name: String, months: Int, validFrom: String?, method: String) {
        issue(
            IssueSubscriptionRequest(
                athlete_id = athleteId,
                months = months,
                contract_type = method,
                valid_from = validFrom,
            ),
            name,
            fromCard = true,
        )
    }

}
