package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

class ApiService(private val client: HttpClient) {
    /**
     * Null filters are left out of the query, not sent empty.
     */
    suspend fun clients(query: String? = null, by: String? = null, pick: Boolean = false): ClientsResponse = client.get("staff/clients") {
        query?.let { parameter("q", it) }
        by?.let { parameter("by", it) }
        // "pick" is sent as "1" only when true; false omits it.
        if (pick) parameter("pick", "1")
    }.body()

    /**
     * Returns the raw HttpResponse without decoding a body, so callers inspect the status.
     */
    suspend fun materialize() = client.post("sessions/materialize")

    suspend fun registerDevice(body: DeviceRequest) = client.post("notifications/devices") { setBody(body) }

    suspend fun notifications(limit: Int? = null): NotificationsResponse = client.get("notifications") {
        limit?.let { parameter("limit", it) }
    }.body()

    suspend fun documents(athleteId: String): DocumentsResponse = client.get("documents/athlete/$athleteId").body()

}
