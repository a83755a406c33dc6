package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

// ── Двойники ────────────────────────────────────────────────────────────────

const val TWIN_DIFFERENT = "different"

/** Заявка относится к тому же ребёнку, что и ученик [athleteId] (POST requests/{id}/same-child). */
suspend fun ApiService.sameChild(requestId: String, athleteId: String): SameChildResult =
    client.post("requests/$requestId/same-child") {
        setBody(SameChildRequest(athleteId))
    }.body()

/**
 * Поиск возможного дубля (GET staff/clients/twin-check).
 * middle_name передаётся, только если отчество непустое.
 */
suspend fun ApiService.twinCheck(
    lastName: String, firstName: String, birthYear: Int, phone: String, middleName: String? = null,
): List<TwinCandidate> =
    client.get("staff/clients/twin-check") {
        parameter("last_name", lastName)
        parameter("first_name", firstName)
        // A null or blank middle name leaves out the parameter entirely instead of sending an
        // empty value.
        middleName?.takeIf { it.isNotBlank() }?.let { parameter("middle_name", it) }
        parameter("birth_year", birthYear)
        parameter("phone", phone)
    }.body<TwinCheckResponse>().twins

/** Пары двойников (GET staff/clients/twins). */
suspend fun ApiService.twinPairs(): List<TwinPair> =
    client.get("staff/clients/twins").body<TwinPairsResponse>().items

/** Отмечает пару как разных детей (POST staff/clients/twins/different). */
suspend fun ApiService.twinsDifferent(athleteA: String, athleteB: String): HttpResponse =
    client.post("staff/clients/twins/different") {
        // The raw HttpResponse is returned without reading a body.
        setBody(TwinPairRequest(athleteA, athleteB))
    }

/**
 * Для HTTP 409 — текст ошибки, если он сообщает о возможном дубле; иначе null.
 */
suspend fun Throwable.twinConflict(): String? {
    // Anything that is not a ResponseException, or has no response or status, gets null here, just
    // like any status other than 409.
    if ((this as? ResponseException)?.response?.status?.value != 409) return null
    val msg = userMessage()
    // A 409 whose text starts with neither prefix also gets null, so other conflicts are not
    // treated as duplicates.
    return msg.takeIf { it.startsWith("Возможный дубль") || it.startsWith("Возможно, этот ребёнок уже есть") }
}
