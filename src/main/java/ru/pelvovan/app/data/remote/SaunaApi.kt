package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** GET /sauna/calendar?from=&to= -> SaunaCalendar. */
suspend fun ApiService.saunaCalendar(from: String, to: String): SaunaCalendar =
    client.get("sauna/calendar") {
        parameter("from", from)
        parameter("to", to)
    }.body()

/** GET /sauna/requests -> SaunaRequestList. */
suspend fun ApiService.saunaRequests(): SaunaRequestList =
    client.get("sauna/requests").body()

/** GET /sauna/requests/count -> SaunaRequestsCount. */
suspend fun ApiService.saunaRequestsCount(): SaunaRequestsCount =
    client.get("sauna/requests/count").body()

/** POST /sauna/requests -> SaunaBookResponse. */
suspend fun ApiService.saunaBook(request: SaunaBookRequest): SaunaBookResponse =
    client.post("sauna/requests") {
        setBody(request)
    }.body()

/** POST /sauna/requests/{id}/decision -> SaunaDecisionResponse. */
suspend fun ApiService.saunaDecide(id: String, request: SaunaDecisionRequest): SaunaDecisionResponse =
    client.post("sauna/requests/$id/decision") {
        setBody(request)
    }.body()

/** POST /sauna/series/{series_id}/cancel -> SaunaSeriesCancelResponse. */
suspend fun ApiService.saunaCancelSeries(seriesId: String): SaunaSeriesCancelResponse =
    client.post("sauna/series/$seriesId/cancel").body()

/** POST /sauna/requests/purge -> SaunaPurgeResponse. */
suspend fun ApiService.saunaPurge(): SaunaPurgeResponse =
    client.post("sauna/requests/purge").body()

/** json used ONLY to parse the 409 sauna_busy error body off the exception. */
private val saunaErrorJson = Json { ignoreUnknownKeys = true }

/**
 * Try to extract a structured sauna_busy ask (409) from a thrown exception. Returns null if
 * the throwable is not a sauna_busy 409, or if its error body or details object can't be parsed.
 */
suspend fun Throwable.saunaBusyAsk(): SaunaBusyAsk? {
    // Only ResponseException carries an HTTP response; network or decoding failures yield null.
    val ex = this as? ResponseException ?: return null
    // Only a 409 can be a sauna_busy ask; other statuses are left to the caller's generic
    // handling.
    if (ex.response.status.value != 409) return null
    // The exception message does not carry the body; read it via the original response.
    val resp = ex.response
    // A missing or malformed error body becomes null instead of a second exception thrown while
    // handling the first.
    val message: ApiErrorInfo? = runCatching {
        saunaErrorJson.decodeFromString(ApiErrorBody.serializer(), resp.bodyAsText()).error
    }.getOrNull()
    val msg = message ?: return null
    // A null, array or primitive details value means there is no structured ask to return.
    val detailsObj = msg.details as? JsonObject ?: return null
    val details = runCatching {
        saunaErrorJson.decodeFromJsonElement(SaunaBusyDetails.serializer(), detailsObj)
    }.getOrNull() ?: return null
    // A 409 whose details decode but carry a different reason is not a sauna_busy ask, so the
    // result is null.
    if (details.reason != "sauna_busy") return null
    return SaunaBusyAsk(msg.message.trim(), details)
}
