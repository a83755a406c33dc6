package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

// Suspend calls that fetch and send coach substitution data over the HTTP client.
class ApiService(private val client: HttpClient) {

    suspend fun substitutions(): SubstitutionsResponse =
        client.get("substitutions").body()

    /** Возвращает тренеров, свободных в диапазоне дат */
    suspend fun freeCoaches(fromDate: String, toDate: String): FreeCoachesResponse =
        client.get("substitutions/free") {
            // Dates are sent as given strings; no format check happens here.
            parameter("from_date", fromDate)
            parameter("to_date", toDate)
        }.body()

    /** Возвращает тренеров, свободных в конкретную смену */
    suspend fun freeCoachesFor(sessionId: String): FreeCoachesResponse =
        client.get("substitutions/free") {
            // Same endpoint as freeCoaches; only the session_id query parameter selects the lookup
            // by session instead of by date range.
            parameter("session_id", sessionId)
        }.body()

    /**
     * Returns the raw response without decoding a body, so callers must check the status
     * themselves.
     */
    suspend fun offerSubstitution(body: SubstitutionRequest): HttpResponse =
        client.post("substitutions") { setBody(body) }

    suspend fun acceptSubstitution(id: String): HttpResponse =
        client.post("substitutions/$id/accept")
}
