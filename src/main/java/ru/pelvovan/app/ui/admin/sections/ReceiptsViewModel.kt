/*
 * Drives the admin screen for one month's receipts. It keeps a single immutable ReceiptsState in a
 * StateFlow, and every change replaces it through copy. load fetches three things in parallel: the
 * month's receipts, pending receipt disputes and the auto-issue flag. It drops the result if the
 * user has moved to another month in the meantime. Mutating actions go through act, which reloads
 * after a success. File previews set viewing first and then fill it in by id, so a late response
 * can neither reopen a closed preview nor overwrite a different one.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.shiftMonth
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.DecisionRequest
import ru.pelvovan.app.data.remote.MoneyReceipt
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.issueReceipts
import ru.pelvovan.app.data.remote.officeReceipts
import ru.pelvovan.app.data.remote.receiptPack
import ru.pelvovan.app.data.remote.receiptPdf
import ru.pelvovan.app.data.remote.receiptsAuto
import ru.pelvovan.app.data.remote.setReceiptAmount
import ru.pelvovan.app.data.remote.setReceiptsAuto
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.admin.DisputeAgreement

class ReceiptsViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(ReceiptsState())
    val state: StateFlow<ReceiptsState> = _state.asStateFlow()

    /**
     * Параллельно тянет три источника: квитанции месяца,
     * ожидающие оспаривания за этот месяц и флаг автовыставления.
     */
    private fun load() {
        // The month is captured before launching so it can be compared with the current month once
        // the responses return.
        val month = _state.value.month
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            val (list, disputes, auto) = coroutineScope {
                // The failure is kept inside the Result here, so each of the three branches is
                // awaited even when another one fails.
                val viaList = async { runCatching { api.officeReceipts(month) } }
                // A failed request here becomes an empty list. A dispute only counts when the
                // first seven characters of its payload period equal month, so any period text
                // that begins with the month value matches.
                val pending = async {
                    runCatching { api.requestsByStatus("pending").items }
                        .getOrDefault(emptyList())
                        .filter { it.kind == "receipt_dispute" && it.payload?.period?.take(7) == month }
                }
                // A failed auto-flag request yields null and does not affect the list outcome.
                val viaAuto = async { runCatching { api.receiptsAuto() }.getOrNull() }
                Triple(viaList.await(), pending.await(), viaAuto.await())
            }
            // пока грузили, пользователь мог переключить месяц
            if (_state.value.month != month) return@launch
            list.onSuccess { page ->
                _state.update {
                    it.copy(loading = false, error = null, items = page.items, disputes = disputes, auto = auto)
                }
            }.onFailure { e ->
                _state.update {
                    // On failure, auto is left as it was while items are cleared, so the screen
                    // shows an empty list next to the error.
                    it.copy(loading = false, error = e.userMessage(), items = emptyList(), disputes = disputes)
                }
            }
        }
    }

    fun refresh() = load()

    fun shiftMonthBy(delta: Int) {
        // shiftMonth runs before load, because load reads the month from state.
        _state.update { it.copy(month = shiftMonth(it.month, delta)) }
        load()
    }

    fun onQuery(value: String) = _state.update { it.copy(query = value) }

    fun clearMessage() = _state.update { it.copy(message = null) }

    /** Общий раннер действия: итог или ошибка — в сообщение, после успеха список перезагружается. */
    private fun act(work: suspend () -> String) {
        // A call made while busy is dropped, not queued, so a double tap runs the action only
        // once.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            val said = runCatching { work() }
            _state.update {
                // The message is the action's returned text on success, or the error's userMessage
                // on failure.
                it.copy(busy = false, message = said.getOrNull() ?: said.exceptionOrNull()?.userMessage())
            }
            // The reload happens only after a success, so after a failure the list keeps the last
            // loaded rows.
            if (said.isSuccess) load()
        }
    }

    fun setAuto(enabled: Boolean) = act {
        val cfg = api.setReceiptsAuto(enabled)
        // The text follows the enabled value the server returned, not the value that was
        // requested.
        if (cfg.enabled) "Выставление квитанций возобновлено" else "Выставление квитанций приостановлено"
    }

    fun issueAll() = act {
        val month = _state.value.month
        val result = api.issueReceipts(month)
        // An issued count of 0 is reported as all receipts for the month already having been sent.
        if (result.issued > 0) "Разослано квитанций: ${result.issued}"
        else "Все квитанции за этот месяц уже разосланы"
    }

    fun issueOne(row: MoneyReceipt) = act {
        val month = _state.value.month
        // Passing athleteId limits issuing to that one row, and the server's resent flag decides
        // which text is shown.
        val result = api.issueReceipts(month, row.athleteId)
        if (result.resent) "${row.fullName}: квитанция отправлена ещё раз"
        else "${row.fullName}: квитанция выставлена"
    }

    fun setAmount(row: MoneyReceipt, amount: Int) = act {
        val month = _state.value.month
        // The message shows the amount the server returned, which may differ from the amount that
        // was sent.
        val result = api.setReceiptAmount(row.athleteId, month, amount)
        "${row.fullName}: в квитанции ${money(result.amount.toLong())}" +
            " — родителю ушла новая"
    }

    /** «Согласовать» = аппрув запроса с тем, что офис собрал в форме согласования. */
    fun approveDispute(request: PoolRequest, a: DisputeAgreement) = act {
        // The office's agreement form is passed through as the decision, with its action sent as
        // the note.
        api.approveRequest(
            request.id,
            DecisionRequest(
                note = a.action,
                amount = a.amount,
                debts = a.debts,
                months = a.months,
                next = a.next,
            ),
        )
        "Согласовано: ${money(a.amount.toLong())} — новая квитанция у клиента"
    }

    fun rejectDispute(request: PoolRequest, note: String) = act {
        // A blank note is sent as null rather than as whitespace.
        api.rejectRequest(request.id, DecisionRequest(note = note.ifBlank { null }))
        "Оспаривание отклонено, клиент увидит ответ"
    }

    /** Открыть квитанцию превью внутри приложения. */
    fun openReceipt(row: MoneyReceipt) {
        // Opening the same athlete twice gives the same id, so either response may fill the
        // preview.
        val id = "receipt:${row.athleteId}"
        val title = "Квитанция — ${row.fullName}"
        _state.update { it.copy(viewing = ViewedFile(id, title)) }
        viewModelScope.launch {
            runCatching { api.receiptPdf(row.athleteId, row.attachmentId) }
                .onSuccess { (bytes, mime) -> fileArrived(id, bytes, mime) }
                .onFailure { fileFailed(id, it.userMessage()) }
        }
    }

    /** Пакет квитанций месяца одним PDF. */
    fun openPack(onlyNew: Boolean, per: Int) {
        val month = _state.value.month
        val title = "Квитанции — ${monthTitle("$month-01")}"
        // The id includes month and onlyNew but not per, so packs that differ only in per share
        // one preview id.
        val id = "pack:$month:$onlyNew"
        _state.update { it.copy(viewing = ViewedFile(id, title)) }
        viewModelScope.launch {
            runCatching { api.receiptPack(month, onlyNew, per) }
                .onSuccess {
                    // A pack always arrives without a MIME type and is shown as PDF; the reload
                    // that follows picks up the status changes caused by the pack.
                    fileArrived(id, it, "application/pdf")
                    // после пачки выставлений статус строк изменился — освежаем лист
                    load()
                }
                .onFailure { fileFailed(id, it.userMessage()) }
        }
    }

    /** Кладёт байты в открытый просмотр, только если он всё ещё показывает этот файл. */
    private fun fileArrived(id: String, bytes: ByteArray, mime: String) {
        // If the preview was closed or replaced, the state is returned unchanged and the bytes are
        // discarded.
        _state.update { state ->
            state.viewing?.takeIf { it.id == id }?.let { open ->
                state.copy(viewing = open.copy(loading = false, bytes = bytes, mime = mime))
            } ?: state
        }
    }

    private fun fileFailed(id: String, said: String) {
        // The error message is always set, but the preview is closed only if it still shows this
        // file.
        _state.update { state ->
            if (state.viewing?.id == id) state.copy(message = said, viewing = null)
            else state.copy(message = said)
        }
    }

    fun closeFile() {
        // After closing, an in-flight response no longer matches any id, so fileArrived ignores
        // it.
        _state.update { it.copy(viewing = null) }
    }
}
