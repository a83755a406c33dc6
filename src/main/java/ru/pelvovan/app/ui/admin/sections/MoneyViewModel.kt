package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.isDate
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.MoneyGuess
import ru.pelvovan.app.data.remote.MoneyOverpayCase
import ru.pelvovan.app.data.remote.MoneyOverpayDecision
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.MoneyUnmatched
import ru.pelvovan.app.data.remote.assignAsk
import ru.pelvovan.app.data.remote.assignUnmatched
import ru.pelvovan.app.data.remote.detachUnmatched
import ru.pelvovan.app.data.remote.dismissUnmatched
import ru.pelvovan.app.data.remote.markPaid
import ru.pelvovan.app.data.remote.moneyBoard
import ru.pelvovan.app.data.remote.overlapAsk
import ru.pelvovan.app.data.remote.overpayCase
import ru.pelvovan.app.data.remote.overpayDecide
import ru.pelvovan.app.data.remote.recognizedFromStatement
import ru.pelvovan.app.data.remote.setPlanPrices
import ru.pelvovan.app.data.remote.setReceiptAmount
import ru.pelvovan.app.data.remote.unmarkMonth
import ru.pelvovan.app.data.remote.unmarkPaid
import ru.pelvovan.app.data.remote.uploadStatement
import ru.pelvovan.app.data.remote.userMessage

/**
 * Касса: сетка оплат, неопознанные платежи, распознанное из выписки и действия над ними.
 */
class MoneyViewModel(val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(MoneyState())
    val state: StateFlow<MoneyState> = _state.asStateFlow()

    /** Тянет сетку с выбранного начала; ответ за сменившееся начало отбрасывается. */
    private fun load() {
        val show = _state.value.from
        val day = _state.value.recognizedDay
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            val loaded = runCatching { api.moneyBoard(show, day) }
            // Пока шёл запрос, начало сетки сменили — этот ответ устарел.
            if (_state.value.from != show) return@launch
            loaded
                .onSuccess { board ->
                    _state.update {
                        it.copy(
                            loading = false,
                            unpaidNow = board.matrix.unpaidNow?.toSet(),
                            error = null,
                            months = board.matrix.months,
                            rows = board.matrix.items,
                            before = board.matrix.before,
                            unmatched = board.unmatched,
                            plan = board.plan,
                            // Распознанное берём, только если день просмотра за это время не сменился.
                            recognized = if (it.recognizedDay == day) board.recognized else it.recognized,
                        )
                    }
                }
                .onFailure { bad -> _state.update { it.copy(loading = false, error = bad.userMessage()) } }
        }
    }

    /** Подтянуть заново, как по клику «Обновить». */
    fun refresh() {
        // A manual refresh also clears the last statement report and the dropped file name.
        _state.update { it.copy(statement = null, statementName = null) }
        load()
    }

    /** Раздел открыт: распознанное снова за сегодня и свёрнуто, сетка — заново. */
    fun opened() {
        // Reopening the section shows today's recognized payments, collapsed.
        _state.update { it.copy(recognizedDay = null, recognizedOpen = false) }
        refresh()
    }

    /** Открыть или свернуть карточку распознанного. */
    fun toggleRecognized() {
        _state.update { it.copy(recognizedOpen = !it.recognizedOpen) }
    }

    /** Распознанное из выписки за выбранный день; будущий день не открываем. */
    fun recognizedGo(day: String) {
        // The server's own today wins over the device date when it is a valid date. Days are
        // compared as strings below.
        val now = _state.value.recognized?.today?.takeIf(::isDate) ?: today()
        if (!isDate(day)) return
        if (day > now) {
            tell("Это день впереди — из выписки в нём ещё ничего не опознано")
            return
        }
        // Сегодняшний день храним как null.
        val want = if (day == now) null else day
        _state.update { it.copy(recognizedDay = want, recognizedLoading = true) }
        viewModelScope.launch {
            // The request always sends the real day, even when state stores null for today.
            val got = runCatching { api.recognizedFromStatement(day) }
            // Уже уехали на другой день — этот ответ устарел.
            if (_state.value.recognizedDay != want) return@launch
            got
                .onSuccess { report -> _state.update { it.copy(recognizedLoading = false, recognized = report) } }
                .onFailure { e -> _state.update { it.copy(recognizedLoading = false, message = e.userMessage()) } }
        }
    }

    /** Показать сообщение. */
    fun tell(text: String) {
        _state.update { it.copy(message = text) }
    }

    /* ---------- фильтры поверх загруженного ---------- */

    /** Поиск по строкам. */
    fun onQuery(value: String) {
        _state.update { it.copy(query = value) }
    }

    /** Сначала кто должен — долги наверх. */
    fun onSort(debtFirst: Boolean) {
        _state.update { it.copy(debtFirst = debtFirst) }
    }

    /** Показать колонки с самого раннего периода. */
    fun showEarly() {
        // Without a before range there is nothing earlier to show.
        val first = _state.value.before?.first ?: return
        _state.update { it.copy(from = first) }
        load()
    }

    /** Вернуть сетку к началу по умолчанию. */
    fun hideEarly() {
        _state.update { it.copy(from = null) }
        load()
    }

    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }

    /** Свод переплаты спортсмена за месяц; при ошибке — null. */
    suspend fun overpayCaseOrNull(athleteId: String, month: String): MoneyOverpayCase? =
        runCatching { api.overpayCase(athleteId, month.take(7)) }.getOrNull()

    /**
     * Продолжение после записанной оплаты по выбору из шита строки: либо вписать итог в
     * квитанцию месяца, либо разложить переплату по долгам, а остаток — на счёт.
     * Возвращает, что сказать вдогонку, или null, если делать нечего.
     */
    private suspend fun followUp(row: MoneyRow, month: String, plan: PayPlan, total: Double): String? {
        val period = month.take(7)
        if (plan.fixReceipt || plan.over == "receipt") {
            // The receipt gets the amount already there plus this payment, rounded to whole units,
            // e.g. 2000.4 + 1500.0 gives 3500.
            val sum = (plan.before + total).roundToInt()
            // An explicit "receipt" choice is sent as "agreement"; a fixReceipt without it is sent
            // as "partial_month".
            val method = if (plan.over == "receipt") "agreement" else "partial_month"
            api.setReceiptAmount(row.athleteId, period, sum, method)
            return "в квитанции за ${monthTitle(month)} ${money(sum.toLong())} — месяц закрыт"
        }
        // Any other over choice means the payment needs no follow-up.
        if (plan.over != "debt" && plan.over != "balance") return null

        val case = api.overpayCase(row.athleteId, period)
        // Prefer the case's own remaining amount; when it is zero or less, fall back to over minus
        // decided. Rounded to cents, e.g. over 1500.0 and decided 500.0 give 1000.0.
        var left = ((if (case.left > 0) case.left else case.over - case.decided) * 100).roundToInt() / 100.0
        // Less than a cent left means nothing to distribute, so no decisions are sent.
        if (left < 0.01) return null

        val decisions = buildList {
            if (plan.over == "debt") {
                // Переплату раскладываем по долгам по порядку, пока хватает остатка.
                for (month in case.debtMonths.filter { it.owed >= 0.01 }.sortedBy { it.period }) {
                    // Each debt takes the smaller of what is left and what it owes, in cents. With
                    // 1000.0 left and debts of 600.0 then 700.0, this yields 600.0 then 400.0, and
                    // nothing goes to balance.
                    val take = (minOf(left, month.owed) * 100).roundToInt() / 100.0
                    if (take < 0.01) break
                    add(MoneyOverpayDecision(row.athleteId, period, "debt", take, month.period.take(7)))
                    left = ((left - take) * 100).roundToInt() / 100.0
                }
            }
            // Остаток — на счёт вперёд.
            if (left >= 0.01) add(MoneyOverpayDecision(row.athleteId, period, "balance", left))
        }
        // Decisions go out one at a time in list order. If one fails, the earlier ones stay
        // recorded and the exception reaches mark, which appends it to the message.
        for (decision in decisions) api.overpayDecide(decision)
        return "лишнее: " + decisions.joinToString(", ") { d ->
            if (d.kind == "debt") "${money(d.amount.roundToLong())} в долг за ${monthTitle(d.targetPeriod!! + "-01")}"
            else "${money(d.amount.roundToLong())} вперёд"
        }
    }

    /* ---------- действия ---------- */

    /**
     * Общий запуск действия: текст успеха или ошибки уходит в сообщение, после успеха
     * сетка перезаливается.
     */
    private fun act(work: suspend () -> String) {
        // busy is shared with mark and assignTo, so only one action runs at a time. Calls made
        // meanwhile are ignored, not queued.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            val said = runCatching { work() }
            _state.update {
                // The success text, or else the error's user message, becomes the message.
                it.copy(busy = false, message = said.getOrNull() ?: said.exceptionOrNull()?.userMessage())
            }
            // The board is reloaded only after success; a failure leaves the loaded grid as is.
            if (said.isSuccess) load()
        }
    }

    /** Отметить оплату. [plan] — что делать с суммой после записи. */
    fun mark(row: MoneyRow, month: String, method: String, plan: PayPlan = PayPlan()) =
        mark(row, month, method, confirm = false, reason = null, plan = plan)

    /** Общий путь отметки: и первая попытка, и повтор после вопроса о пересечении. */
    private fun mark(
        row: MoneyRow, month: String, method: String, confirm: Boolean, reason: String?, plan: PayPlan,
    ) {
        if (_state.value.busy) return
        // Any earlier overlap question is cleared so a new attempt starts clean.
        _state.update { it.copy(busy = true, overlap = null) }
        viewModelScope.launch {
            runCatching { api.markPaid(row.athleteId, month, method, confirm, reason, plan.amount) }
                .onSuccess { paid ->
                    // Оплата уже записана: сбой в продолжении только дописываем к сообщению.
                    val after =
                        runCatching { followUp(row, month, plan, paid.total) }
                            .getOrElse { e -> "Оплата записана, а дальше не вышло: ${e.userMessage()}" }
                    // followUp returning null adds nothing to the message.
                    val tail = after?.let { ". $it" }.orEmpty()
                    _state.update {
                        it.copy(busy = false, message = "${row.fullName}: ${money(paid.total.toLong())} за ${monthTitle(month)}$tail")
                    }
                    // The payment is already saved, so the board reloads even if the follow-up
                    // failed.
                    load()
                }
                .onFailure { e ->
                    // Сервер сообщил о пересечении с уже лежащей оплатой — спрашиваем подтверждение.
                    val overlap = e.overlapAsk()
                    if (overlap != null) {
                        // Everything needed for the retry is kept, so confirmOverlap can repeat
                        // the same mark.
                        _state.update { it.copy(busy = false, overlap = MoneyOverlap(overlap, row, month, method, plan)) }
                    } else {
                        _state.update { it.copy(busy = false, message = e.userMessage()) }
                    }
                }
        }
    }

    /** «Всё равно» при пересечении оплат: повтор с подтверждением и причиной. */
    fun confirmOverlap(reason: String) {
        // Read before clearing, because overlap is set to null on the next line.
        val pending = _state.value.overlap ?: return
        _state.update { it.copy(overlap = null) }
        // A blank reason is sent as null.
        mark(pending.row, pending.month, pending.method, confirm = true, reason = reason.trim().ifBlank { null }, plan = pending.plan)
    }

    fun cancelOverlap() = _state.update { it.copy(overlap = null) }

    /** Снять отметку об оплате месяца. */
    fun unmark(row: MoneyRow, month: String) = act {
        val undone = api.unmarkPaid(row.athleteId, month)
        "${row.fullName}: оплата за ${monthTitle(month)} снята (${money(undone.amount.toLong())})"
    }

    /** Снять все отметки месяца разом. */
    fun unmarkMonth(month: String) = act {
        val undone = api.unmarkMonth(month)
        if (undone.removed > 0) "Снято отметок: ${undone.removed} на ${money(undone.amount.toLong())}"
        else "Снимать было нечего"
    }

    /** Принять догадку: платёж записывается строке за указанный месяц. */
    fun acceptGuess(row: MoneyRow, month: String, guess: MoneyGuess) = assignTo(
        MoneyAssignAsk(
            NoAsk, guess.id, row, month, emptySet(),
            paymentWords(guess.amount.takeIf { it > 0.0 }?.let { money(it.toLong()) }, guess.paidOn),
            guess.details,
            "${row.fullName}: оплата отмечена",
        ),
    )

    /** Отклонить догадку: платёж возвращается в неопознанные. */
    fun rejectGuess(guess: MoneyGuess) = act {
        api.detachUnmatched(guess.id)
        "Платёж вернулся в неопознанные"
    }

    /** Записать неопознанный платёж выбранной строке. */
    fun assign(payment: MoneyUnmatched, row: MoneyRow) = assignTo(
        MoneyAssignAsk(
            NoAsk, payment.id, row, null, emptySet(),
            paymentWords(money(payment.amount.toLong()), payment.paidOn),
            payment.details,
            "${row.fullName}: платёж записан",
            payment,
        ),
    )

    private fun assignTo(job: MoneyAssignAsk) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, assignAsk = null) }
        viewModelScope.launch {
            runCatching {
                api.assignUnmatched(job.paymentId, job.row.athleteId, job.month, job.confirmed)
            }.onSuccess { result ->
                // Подсказку бэка, если она есть, показываем вместо своего текста.
                val hint = result.message?.takeIf { it.isNotBlank() }?.let { "${job.row.fullName}: $it" }
                _state.update { it.copy(busy = false, message = hint ?: job.done) }
                load()
            }.onFailure { e ->
                // Сервер просит подтверждения, которого ещё не давали, — спрашиваем.
                val ask = e.assignAsk()?.takeIf { it.confirm !in job.confirmed }
                if (ask != null) {
                    _state.update { it.copy(busy = false, assignAsk = job.copy(ask = ask)) }
                } else {
                    _state.update { it.copy(busy = false, message = e.userMessage()) }
                }
            }
        }
    }

    /** «Всё равно»: повтор уже с подтверждением этого конкретного вопроса. */
    fun confirmAssign() {
        val pending = _state.value.assignAsk ?: return
        _state.update { it.copy(assignAsk = null) }
        // Confirmations add up, so every earlier confirmed question is sent again together with
        // this one.
        assignTo(pending.copy(confirmed = pending.confirmed + pending.ask.confirm))
    }

    fun cancelAssign() = _state.update { it.copy(assignAsk = null) }

    /** Нет — вернуть платёж в неопознанные, ничего не записывая. */
    fun rejectAsked() {
        val pending = _state.value.assignAsk ?: return
        _state.update { it.copy(assignAsk = null) }
        act {
            api.detachUnmatched(pending.paymentId)
            "Платёж вернулся в неопознанные"
        }
    }

    fun dismiss(payment: MoneyUnmatched) = act {
        api.dismissUnmatched(payment.id)
        "Убрано из списка"
    }

    /** Напомнить об оплате выбранным строкам. */
    fun remind(rows: List<MoneyRow>) = act { remindPayments(this, rows) }

    /** Сохранить цены тарифа; одинаковые цены шлём одной. */
    fun savePrices(first: Int, next: Int) = act {
        // This throw is caught by act and shown as the message.
        val plan = _state.value.plan ?: error("Тариф не найден")
        // Equal prices are sent as a one-item list.
        api.setPlanPrices(plan.id, if (first == next) listOf(first) else listOf(first, next))
        "Цены сохранены — они уже на сайте и в продаже абонемента"
    }

    /** Отправить файл выписки на разбор и после успеха обновить сетку. */
    fun sendStatement(file: PickedFile) {
        // The file name stays in drop while uploading and is cleared only on failure.
        _state.update { it.copy(statementName = file.name, statementLoading = true, statement = null) }
        viewModelScope.launch {
            runCatching { api.uploadStatement(file) }
                .onSuccess { report ->
                    _state.update { it.copy(statementLoading = false, statement = report) }
                    load()
                }
                .onFailure { e -> _state.update { it.copy(statementLoading = false, statementName = null, message = e.userMessage()) } }
        }
    }
}
