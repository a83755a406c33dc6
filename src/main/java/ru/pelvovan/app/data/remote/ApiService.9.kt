package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

// Suspending HTTP calls that read sessions and session details and post a mark for a session.
class ApiService(private val client: HttpClient) {

    suspend fun sessions(from: String?, to: String?, all: Int?): SessionsResponse =
        client.get("sessions") {
            // A null argument adds no query key at all, so the server never receives an empty
            // value.
            from?.let { parameter("from", it) }
            to?.let { parameter("to", it) }
            all?.let { parameter("all", it) }
        }.body()

    suspend fun session(id: String): SessionDetails = client.get("sessions/$id").body()

    /**
     * Posts body to the mark path for id and decodes the reply as MarkResponse.
     */
    suspend fun mark(id: String, body: MarkRequest): MarkResponse =
        client.post("sessions/$id/mark") {
            setBody(body)
        }.body()
}
