package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.setBody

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
