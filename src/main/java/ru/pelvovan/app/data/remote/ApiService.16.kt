package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

class ApiService(
    private val client: HttpClient,
) {
    // ---- Requests ----
    suspend fun requests(): RequestsResponse = client.get("requests").body()
    suspend fun myRequests(): RequestsResponse = client.get("requests/mine").body()

    suspend fun createRequest(body: NewRequest): RequestCreated = client.post("requests") {
        setBody(body)
    }.body()

    /**
     * Builds a NewRequest and delegates to the overload above.
     */
    suspend fun createRequest(
        kind: String,
        athleteId: String,
        groupId: String? = null,
        comment: String? = null,
    ): RequestCreated =
        createRequest(NewRequest(kind = kind, groupId = groupId, athleteId = athleteId, comment = comment))

    /**
     * Returns the raw response rather than a decoded body, so the caller decides how to treat its
     * status.
     */
    suspend fun submitRequest(id: String): HttpResponse =
        client.post("requests/$id/submit")

    /**
     * With no body given, a default DecisionRequest is still sent.
     */
    suspend fun approveRequest(id: String, body: DecisionRequest = DecisionRequest()): HttpResponse =
        client.post("requests/$id/approve") {
            setBody(body)
        }

}
