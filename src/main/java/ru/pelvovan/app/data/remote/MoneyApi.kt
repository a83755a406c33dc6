package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import ru.pelvovan.app.PickedFile

// Loads the matrix, unmatched transactions, plan and recognized payments in parallel.
suspend fun ApiService.moneyBoard(
    from: String? = null,
    recognizedDay: String? = null,
): MoneyBoard = coroutineScope {
    val matrixD = async { moneyBoardMatrixAsync(this@moneyBoard, from) }
    val unmatchedD = async { moneyBoardUnmatchedAsync(this@moneyBoard) }
    val planD = async { moneyBoardPlanAsync(this@moneyBoard) }
    val recognizedD = async { moneyBoardRecognizedAsync(this@moneyBoard, recognizedDay) }
    // All four requests are already running; only the matrix can fail, and then coroutineScope
    // cancels the others and rethrows, so no partial board is built.
    MoneyBoard(
        matrix = matrixD.await(),
        unmatched = unmatchedD.await(),
        plan = planD.await(),
        recognized = recognizedD.await(),
    )
}

suspend fun ApiService.payMatrix(from: String? = null): MoneyMatrix {
    val statement = client.request("subscriptions/matrix") {
        method = HttpMethod.Get
        // A null from sends no query parameter at all, not an empty one.
        from?.let { parameter("from", it) }
    }
    return statement.body()
}

// GET /subscriptions/statement/recognized
suspend fun ApiService.recognizedFromStatement(date: String? = null): MoneyRecognized {
    val statement = client.request("subscriptions/statement/recognized") {
        method = HttpMethod.Get
        // Likewise, a null date omits the parameter.
        date?.let { parameter("date", it) }
    }
    return statement.body()
}

suspend fun ApiService.unmatchedPayments(): MoneyUnmatchedResponse =
    client.get("subscriptions/unmatched").body()

suspend fun ApiService.markPaid(
    athleteId: String,
    month: String,
    method: String,
    confirmOverlap: Boolean = false,
    overlapReason: String? = null,
    amount: Double? = null,
): MoneyPaid =
    client.post("subscriptions") {
        // paid is always 1, so this call only records payments; confirm_overlap is sent as true or
        // null, never false.
        setBody(
            MoneyMarkRequest(
                athlete_id = athleteId,
                paid = 1,
                for_month = month,
                method = method,
                confirm_overlap = if (confirmOverlap) true else null,
                overlap_reason = overlapReason,
                amount = amount,
            )
        )
    }.body()

// ── Абонементы / отметки оплат ──
suspend fun ApiService.overpayCase(athleteId: String, period: String): MoneyOverpayCase =
    client.get("subscriptions/overpay") {
        parameter("athlete_id", athleteId)
        parameter("period", period)
    }.body()

suspend fun ApiService.overpayDecide(decision: MoneyOverpayDecision) {
    // Same path as the GET in overpayCase: GET reads the case, POST sends the decision, and the
    // reply body is ignored.
    client.post("subscriptions/overpay") {
        setBody(decision)
    }
}

suspend fun ApiService.unmarkPaid(athleteId: String, month: String): MoneyUnmarked =
    client.post("subscriptions/unmark") {
        // Arguments are positional, so athleteId must stay first and month second.
        setBody(MoneyUnmarkRequest(athleteId, month))
    }.body()

/**
 * Unlike assignUnmatched, an unreadable response body here throws instead of giving a default.
 */
suspend fun ApiService.unmarkMonth(month: String): MoneyUnmarked =
    client.post("subscriptions/unmark-month") { setBody(MoneyMonthRequest(month)) }.body()

/**
 * `confirmed` может содержать «confirm_payer» и «confirm_by_hand»:
 * каждый найденный флаг отправляется как true, остальные — как null.
 * Если ответ не удалось прочитать, возвращается пустой [MoneyAssignDone].
 */
suspend fun ApiService.assignUnmatched(
    id: String,
    athleteId: String?,
    month: String? = null,
    confirmed: Set<String> = emptySet(),
): MoneyAssignDone {
    val response = client.post("subscriptions/unmatched/$id/assign") {
        setBody(MoneyAssignRequest(
            athleteId,
            month,
            if ("confirm_payer" in confirmed) true else null,
            if ("confirm_by_hand" in confirmed) true else null,
        ))
    }
    // Only a failure to read the body falls back to an empty MoneyAssignDone; errors from the post
    // call itself still reach the caller.
    return runCatching { response.body<MoneyAssignDone>() }.getOrNull() ?: MoneyAssignDone()
}

/**
 * Sent as the body of action POSTs that carry no data, so they still send an empty JSON object.
 */
private const val EMPTY_JSON_BODY = "{}"

/** Открепляет привязку транзакции вручную: вернёт её в «не замечены». */
suspend fun ApiService.detachUnmatched(id: String) {
    client.post("subscriptions/unmatched/$id/detach") { setBody(EMPTY_JSON_BODY) }
}

/** Убирает транзакцию из «не замечены». */
suspend fun ApiService.dismissUnmatched(id: String) {
    client.post("subscriptions/unmatched/$id/dismiss") { setBody(EMPTY_JSON_BODY) }
}

// Таймауты загрузки выписки: на весь запрос и на сокет.
private const val STATEMENT_TIMEOUT_MS = 180_000L
private const val STATEMENT_SOCKET_TIMEOUT_MS = 60_000L

/** Загружает выписку банка и получает результат её разбора. */
suspend fun ApiService.uploadStatement(file: PickedFile): MoneyStatement {
    val response =
        client.submitFormWithBinaryData(
            url = "subscriptions/statement",
            formData =
                formData {
                    val fileHeaders = HeadersBuilder()
                    fileHeaders.append(HttpHeaders.ContentType, file.mime)
                    fileHeaders.append(
                        HttpHeaders.ContentDisposition,
                        """filename="${file.name}"""",
                    )
                    // The part name "file" comes from this key; the header only adds the filename.
                    append("file", file.bytes, fileHeaders.build())
                },
        ) {
            // These limits apply to this upload only, overriding client defaults; the whole
            // request may take up to 3 minutes, and a socket may sit idle up to 1 minute. Ktor
            // needs the HttpTimeout plugin installed for this.
            timeout {
                requestTimeoutMillis = STATEMENT_TIMEOUT_MS
                socketTimeoutMillis = STATEMENT_SOCKET_TIMEOUT_MS
            }
        }
    return response.body()
}

suspend fun ApiService.setPlanPrices(planId: String, prices: List<Int>) {
    client.patch("plans/$planId/prices") {
        setBody(MoneyPricesRequest(prices))
    }
}

suspend fun ApiService.officeReceipts(period: String): MoneyReceipts =
    client.get("documents/receipts") {
        parameter("period", period)
    }.body()

suspend fun ApiService.issueReceipts(period: String, athleteId: String? = null): MoneyIssued =
    client.post("documents/receipts/issue") {
        parameter("period", period)
        // When athleteId is null the athlete parameter is omitted from the query.
        if (athleteId != null) parameter("athlete", athleteId)
        // Period and athlete travel only as query parameters; the body is always an empty JSON
        // object.
        setBody("{}")
    }.body()

// ---------- Receipts ----------

suspend fun ApiService.setReceiptAmount(
    athleteId: String, period: String, amount: Int, reason: String? = null,
): MoneyAmountSet = client.patch("documents/receipts/athlete/$athleteId") {
    // The period travels in the query string, the amount and reason in the body.
    parameter("period", period)
    setBody(MoneyAmountRequest(amount = amount, reason = reason))
}.body()

/**
 * Квитанция спортсмена в PDF. Если известен id вложения — берём файл через
 * fileBytes, иначе — прямой эндпоинт квитанции спортсмена. Тип содержимого
 * берётся из Content-Type, по умолчанию — application/pdf.
 */
suspend fun ApiService.receiptPdf(athleteId: String, attachmentId: String?): Pair<ByteArray, String> {
    // With an attachment id the athlete receipt endpoint is never called.
    if (attachmentId != null) return fileBytes(attachmentId)
    val r = client.get("documents/athlete/$athleteId/receipt")
    // Parameters after ';' are dropped, so "application/pdf; charset=binary" becomes
    // "application/pdf"; a missing or blank header falls back to application/pdf.
    val mime = r.headers[io.ktor.http.HttpHeaders.ContentType]
        ?.substringBefore(';')?.trim()?.takeUnless { it.isNullOrBlank() } ?: "application/pdf"
    return r.body<ByteArray>() to mime
}

// ---- Receipts, PDF, automatic fiscal receipts ----

/** Downloads the PDF receipt pack generated by the server.
 *  Client: `documents/receipts.pdf`. The request timeout is raised to three minutes. */
suspend fun ApiService.receiptPack(period: String, onlyNew: Boolean, per: Int): ByteArray =
    client.get("documents/receipts.pdf") {
        parameter("period", period)
        // When onlyNew is false the "only" parameter is left out entirely rather than sent with
        // another value.
        if (onlyNew) parameter("only", "new")
        parameter("per", per)
        // Overrides the client timeout for this request only: 180_000 ms is three minutes.
        timeout { requestTimeoutMillis = 180_000 }
    }.body()

/** Server-side automatic fiscal receipts setting.
 *  Client: `documents/receipts/auto`. */
suspend fun ApiService.receiptsAuto(): MoneyReceiptsAuto =
    client.get("documents/receipts/auto").body()

/**
 * Returns the setting as the server reports it after the change.
 */
suspend fun ApiService.setReceiptsAuto(enabled: Boolean): MoneyReceiptsAuto =
    client.post("documents/receipts/auto") {
        setBody(MoneyReceiptsAutoRequest(enabled))
    }.body()
