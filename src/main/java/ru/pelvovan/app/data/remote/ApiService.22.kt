package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

class ApiService(private val client: HttpClient) {

    suspend fun certificateHistory(query: String? = null): CertificatesResponse {
        return client.get("certificates/history") {
            // A null query leaves out "q" entirely rather than sending an empty filter.
            query?.let { parameter("q", it) }
        }.body()
    }

    suspend fun requestsByStatus(status: String): RequestsResponse {
        return client.get("requests") {
            parameter("status", status)
        }.body()
    }

    suspend fun expel(groupId: String, athleteId: String): HttpResponse {
        // Returns the raw response without reading its body, so the caller must check the status
        // itself.
        return client.delete("groups/$groupId/members/$athleteId")
    }

    suspend fun enroll(groupId: String, body: EnrollRequest): HttpResponse {
        return client.post("groups/$groupId/enroll") {
            setBody(body)
        }
    }

}
