package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

/**
 * Paths here are relative, so the injected client must supply the base URL, and setBody of these
 * objects needs its content negotiation.
 */
class ApiService(
    private val client: HttpClient,
) {
    // ─── VISITS ───────────────────────────────────────────────────────

    suspend fun plan(athleteId: String): PlanResponse = client.get("visits/plan/$athleteId").body()

    /**
     * Returns the raw response, so the caller must check the status.
     */
    suspend fun addToPlan(body: PlanRequest): HttpResponse = client.post("visits/plan") {
        setBody(body)
    }

    suspend fun removeFromPlan(athleteId: String, slotId: String): HttpResponse =
        client.delete("visits/plan/$athleteId/$slotId")

    suspend fun warn(bookingId: String, body: WarnRequest): WarnResponse =
        client.post("visits/$bookingId/warn") {
            setBody(body)
        }.body()

    suspend fun unwarn(bookingId: String): UnwarnResponse =
        client.post("visits/$bookingId/unwarn").body()
}
