package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.StaffCertificate
import ru.pelvovan.app.data.remote.StaffReviewRequest
import ru.pelvovan.app.data.remote.reviewCertificate
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.common.rejectDoneText
import ru.pelvovan.app.ui.common.reviewDoneText

class AdminViewModel(
    private val api: ApiService,
) : ViewModel() {
    private val _state = MutableStateFlow(AdminState())

    // Защита от повторного запуска ручного пересчёта справки.
    private var recountBusy = false

    private fun submitReview(
        id: String,
        kind: String,
        athleteName: String?,
        approved: Boolean,
        note: String?,
        resolution: String?,
        validTo: String?,
        cells: SickCellsChoice?,
    ) {
        viewModelScope.launch {
            // If the call throws, only error is set from userMessage, and decidedNow stays
            // unchanged.
            runCatching {
                // A blank validTo is sent as null, and an empty seen set is left out.
                api.reviewCertificate(
                    id,
                    StaffReviewRequest(
                        if (approved) "approved" else "rejected",
                        note,
                        validTo?.takeIf { it.isNotBlank() },
                        resolution,
                        // Пересчёт без выбранных клеток — сервер считает сам.
                        true.takeIf { resolution == "recalc" && cells == null },
                        cells?.amounts,
                        cells?.seen?.takeIf { it.isNotEmpty() },
                    ),
                )
            }.onSuccess { r ->
                val done = if (approved) reviewDoneText(kind, r) else rejectDoneText(r)
                // Если ручной пересчёт не удался, итоговый текст показывается как ошибка.
                val failed = !r.recalcManual?.failed.isNullOrBlank()
                _state.update {
                    it.copy(
                        decidedNow = it.decidedNow + DecidedRow(
                            athleteName ?: "Справка",
                            "справка: " + kindTitle(kind),
                            if (approved) "принята" else "не принята",
                            approved,
                        ),
                        info = if (!failed) done else null,
                        error = (if (failed) done else null) ?: it.error,
                    )
                }
                refresh()
                // The archive is reloaded only while archive mode is on.
                if (_state.value.archiveMode) loadArchive()
            }.onFailure { e ->
                _state.update { it.copy(error = e.userMessage()) }
            }
        }
    }

    fun recountCertificate(certificate: StaffCertificate) {
        // Only this entry point checks and sets the busy flag, so a second tap returns without
        // sending while it is set. recountWithCells never reads it.
        if (recountBusy) return
        recountBusy = true
        viewModelScope.launch {
            submitRecount(
                certificate,
                StaffReviewRequest(status = "approved", resolution = "recalc"),
                false,
            )
        }
    }

    fun recountWithCells(ask: RecountCells, choice: SickCellsChoice) {
        // Hides the cell picker before the request starts. The data to send comes from ask and
        // choice, not from state.
        _state.update { it.copy(recountCells = null) }
        viewModelScope.launch {
            submitRecount(
                ask.cert,
                StaffReviewRequest(
                    status = "approved",
                    resolution = "recalc",
                    amounts = choice.amounts,
                    seen = choice.seen.takeIf { it.isNotEmpty() },
                ),
                true,
            )
        }
    }

    fun closeRecountCells() {
        _state.update { it.copy(recountCells = null) }
    }
}
