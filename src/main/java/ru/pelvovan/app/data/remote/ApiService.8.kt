package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

/**
 * Paths are relative, so the client needs a base URL; setBody and body() on custom types need a
 * content negotiation plugin installed on it.
 */
class ApiService(private val client: HttpClient) {

    // Rating

    /** Rate a ride or a driver: POST reviews. */
    suspend fun createReview(body: RateRequest): RateResponse =
        client.post("reviews") { setBody(body) }.body()

    // Reviews

    /** Loads a review card: GET reviews/{id}. */
    suspend fun review(id: String): ReviewCard =
        client.get("reviews/$id").body()

    /** Sends a reply to a review: POST reviews/{id}/reply. */
    suspend fun replyToReview(id: String, text: String): ReviewReplyResponse =
        client.post("reviews/$id/reply") { setBody(ReviewReplyRequest(text)) }.body()

}
