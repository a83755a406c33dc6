/*
 * Extension functions on ApiService call the owner's finance and staff endpoints through its Ktor
 * client, and most decode the response body into a typed model. Two aggregators, ownerBoard and
 * ownerFinance, start their requests concurrently inside coroutineScope and assemble one screen
 * model from the results.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Сводка владельца — параллельные запросы (иначе экран ждёт сумму 4 вызовов). */
suspend fun ApiService.ownerBoard(): OwnerBoard = coroutineScope {
    // Only the summary request can fail; coroutineScope then cancels the others and rethrows, so
    // the board is built only when the summary succeeds.
    val summary = async { summaryAsync(this@ownerBoard) }
    // Inside async, `this` is the CoroutineScope, so each helper gets the ApiService receiver
    // explicitly through this@ownerBoard.
    val staff = async { staffAsync(this@ownerBoard) }
    val lanes = async { lanesAsync(this@ownerBoard) }
    val groups = async { groupsAsync(this@ownerBoard) }
    // All four requests are already running, so awaiting them in this order does not serialize
    // them.
    OwnerBoard(
        summary = summary.await(),
        staff = staff.await(),
        lanes = lanes.await(),
        groups = groups.await(),
    )
}

// ── Финансы владельца ───────────────────────────────────────────

suspend fun ApiService.financeReport(from: String? = null, to: String? = null): FinanceReport =
    client.get("finance/report") {
        // A null or blank bound leaves out its query parameter entirely; for example, from = "  "
        // with a non-blank to sends only the to parameter.
        from?.takeIf { it.isNotBlank() }?.let { parameter("from", it) }
        to?.takeIf { it.isNotBlank() }?.let { parameter("to", it) }
    }.body()

/**
 * Returns the whole response object; ownerFinance keeps only its items.
 */
suspend fun ApiService.financeByCoach(from: String? = null, to: String? = null): CoachMoneyResponse =
    client.get("finance/by-coach") {
        from?.takeIf { it.isNotBlank() }?.let { parameter("from", it) }
        to?.takeIf { it.isNotBlank() }?.let { parameter("to", it) }
    }.body()

suspend fun ApiService.financeExpenses(from: String? = null, to: String? = null): ExpensesResponse =
    client.get("finance/expenses") {
        from?.takeIf { it.isNotBlank() }?.let { parameter("from", it) }
        to?.takeIf { it.isNotBlank() }?.let { parameter("to", it) }
    }.body()

suspend fun ApiService.expenseCategories(): ExpenseCategoriesResponse =
    client.get("finance/categories").body()

/**
 * The limit is always sent, and it is 8 when the caller passes none.
 */
suspend fun ApiService.financeLtv(limit: Int = 8): LtvResponse =
    client.get("finance/ltv") {
        parameter("limit", limit)
    }.body()

suspend fun ApiService.financeChurn(): ChurnResponse =
    client.get("finance/churn").body()

/**
 * Returns the raw HttpResponse without decoding a body, so the caller decides how to treat the
 * status.
 */
suspend fun ApiService.addExpense(body: NewExpenseRequest): HttpResponse =
    client.post("finance/expenses") { setBody(body) }

// ── Управление персоналом ──────────

suspend fun ApiService.revokeUserRole(userId: String, role: String): RolesResponse =
    client.delete("staff/users/$userId/roles/$role").body()

/**
 * ownerFinance also uses this call for its coaches list.
 */
suspend fun ApiService.staffBoard(): StaffBoardResponse =
    client.get("staff/board").body()

/**
 * The plain text is wrapped in StaffCallRequest before it becomes the request body.
 */
suspend fun ApiService.callCoach(coachId: String, text: String): HttpResponse =
    client.post("staff/coaches/$coachId/call") { setBody(StaffCallRequest(text)) }

suspend fun ApiService.setCoachRate(coachId: String, body: CoachRateRequest): HttpResponse =
    client.post("staff/coaches/$coachId/rate") { setBody(body) }

/** Данные финэкрана владельца одной корутиной — все запросы параллельно. */
suspend fun ApiService.ownerFinance(from: String? = null, to: String? = null): OwnerFinance = coroutineScope {
    // All seven requests run at once; if any of them throws, coroutineScope cancels the rest and
    // rethrows, so no partial OwnerFinance is built.
    val report = async { financeReport(from, to) }
    // The items are taken inside async, so this Deferred already holds the list.
    val byCoach = async { financeByCoach(from, to).items }
    val expenses = async { financeExpenses(from, to).items }
    val categories = async { expenseCategories().items }
    val coaches = async { staffBoard().items }
    // Uses the default limit and does not take the from and to range.
    val ltv = async { financeLtv() }
    val churn = async { financeChurn().items }
    OwnerFinance(
        report = report.await(),
        byCoach = byCoach.await(),
        expenses = expenses.await(),
        categories = categories.await(),
        coaches = coaches.await(),
        ltv = ltv.await(),
        churn = churn.await(),
    )
}
