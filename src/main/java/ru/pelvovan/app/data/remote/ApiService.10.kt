package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

// HTTP calls for session comments, notes, announcements, cancellation and staff shifts.
class ApiService(private val client: HttpClient) {

    /**
     * The reply is converted to CommentResponse, and body() throws if it cannot be.
     */
    suspend fun comment(id: String, body: CommentRequest): CommentResponse =
        client.post("sessions/$id/comment") { setBody(body) }.body()

    /**
     * Returns the raw response without reading a body, so the caller must check the status;
     * announce, cancelSession, startShift and endShift work the same way.
     */
    suspend fun note(id: String, body: TextRequest): HttpResponse =
        client.post("sessions/$id/note") { setBody(body) }

    suspend fun announce(id: String, body: TextRequest): HttpResponse =
        client.post("sessions/$id/announce") { setBody(body) }

    suspend fun cancelSession(id: String, body: CancelRequest): HttpResponse =
        client.post("sessions/$id/cancel") { setBody(body) }

    suspend fun startShift(): HttpResponse = client.post("staff/shift/start")
    suspend fun endShift(): HttpResponse = client.post("staff/shift/end")
    suspend fun shift(): ShiftState = client.get("staff/shift").body()
}
