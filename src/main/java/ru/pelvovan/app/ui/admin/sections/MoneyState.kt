package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.foldYo
import ru.pelvovan.app.data.remote.AssignAsk
import ru.pelvovan.app.data.remote.OverlapAsk
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.MoneyBefore
import ru.pelvovan.app.data.remote.MoneyRecognized
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.MoneyStatement
import ru.pelvovan.app.data.remote.MoneyUnmatched
import ru.pelvovan.app.data.remote.PlanItem

/**
 * shown and unpaid are recomputed on every read, not stored.
 */
data class MoneyState(
    val loading: Boolean = true,
    val unpaidNow: Set<String>? = null,
    val error: String? = null,
    val message: String? = null,
    val months: List<String> = emptyList(),
    val rows: List<MoneyRow> = emptyList(),
    val before: MoneyBefore? = null,
    val unmatched: List<MoneyUnmatched> = emptyList(),
    val plan: PlanItem? = null,
    val from: String? = null,
    val query: String = "",
    // Что вверху таблицы: должники или плательщики.
    val debtFirst: Boolean = true,
    val busy: Boolean = false,
    val overlap: MoneyOverlap? = null,
    val assignAsk: MoneyAssignAsk? = null,
    val statement: MoneyStatement? = null,
    val statementName: String? = null,
    val statementLoading: Boolean = false,
    val recognized: MoneyRecognized? = null,
    val recognizedDay: String? = null,
    val recognizedOpen: Boolean = false,
    val recognizedLoading: Boolean = false,
) {
    // Первое число текущего месяца — ключ в paid.
    val thisMonth: String get() = today().take(8) + "01"

    /** Строки журнала по запросу; должники вверху, если включён debtFirst. */
    val shown: List<MoneyRow>
        get() {
            val q = query.trim().foldYo()
            // A query that is blank after trimming returns all rows without calling found.
            val sel = if (q.isEmpty()) rows else rows.filter { it.found(query) }
            // Read once, because thisMonth calls today() on every access. This gives every row the
            // same month key.
            val cur = thisMonth
            // sortedBy стабилен; false < true, не заплатившие — вверх.
            return if (debtFirst) sel.sortedBy { it.paid[cur] != null }
            else sel.sortedByDescending { it.paid[cur] != null }
        }

    /** Не заплатили за этот месяц; если известен серверный список unpaidNow —
     * только те, кто в нём есть. */
    val unpaid: List<MoneyRow>
        get() = rows.filter {
            // A null unpaidNow means no server list, so only the local paid map decides. An empty
            // set yields no debtors at all.
            it.paid[thisMonth] == null && (unpaidNow == null || it.athleteId in unpaidNow)
        }
}

/** Оплата, упёршаяся в пересечение: вопрос сервера и всё для повтора. */
data class MoneyOverlap(
    val ask: OverlapAsk,
    val row: MoneyRow,
    val month: String,
    val method: String,
    val plan: PayPlan,
)

/** Привязка платежа строке: вопрос сервера, что уже подтверждено и что сказать по успеху. */
data class MoneyAssignAsk(
    val ask: AssignAsk,
    val paymentId: String,
    val row: MoneyRow,
    val month: String?,
    val confirmed: Set<String>,
    val amount: String?,
    val line: String,
    val done: String,
    val payment: MoneyUnmatched? = null,
)
