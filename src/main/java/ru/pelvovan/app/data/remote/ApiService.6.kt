package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

// Requests for make-up credits, make-up slots and certificates, and booking
// of a make-up visit, all through the shared HTTP client.
class ApiService(private val client: HttpClient) {
    /**
     * body() decodes the reply into the declared response type.
     */
    suspend fun makeupCredits(athleteId: String): MakeupCreditsResponse =
        client.get("visits/makeup/$athleteId").body()

    suspend fun makeupSlots(athleteId: String): MakeupSlotsResponse =
        client.get("visits/makeup/$athleteId/slots").body()

    /**
     * Returns the raw response rather than a decoded body, so the caller must read the status and
     * any body itself.
     */
    suspend fun bookMakeup(body: MakeupRequest): HttpResponse =
        client.post("visits/makeup") { setBody(body) }

    suspend fun certificates(athleteId: String): CertificatesResponse =
        client.get("certificates/athlete/$athleteId").body()

}
