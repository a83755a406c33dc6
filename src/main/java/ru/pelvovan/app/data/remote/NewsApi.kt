/*
 * Wraps the staff news endpoints as suspend extensions on ApiService, each sending one request
 * through its client; only create and publish decode a typed reply.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody

// Staff news endpoints.
//   - GET    /news
//   - POST   /news
//   - PATCH  /news/{id}
//   - POST   /news/{id}/publish
//   - POST   /news/{id}/unpublish
//   - DELETE /news/{id}

suspend fun ApiService.staffNews(): NewsList = client.get("news").body()

suspend fun ApiService.createNews(body: NewsCreateRequest): NewsCreated =
    client.post("news") { setBody(body) }.body()

/**
 * The response is not read, so the caller gets nothing back.
 */
suspend fun ApiService.editNews(id: String, body: NewsEditRequest) {
    client.patch("news/$id") { setBody(body) }
}

/**
 * Sends a literal empty JSON object as the body.
 */
suspend fun ApiService.publishNews(id: String): NewsPublished =
    client.post("news/$id/publish") { setBody("{}") }.body()

suspend fun ApiService.unpublishNews(id: String) {
    client.post("news/$id/unpublish") { setBody("{}") }
}

/**
 * Like editNews, ignores the response.
 */
suspend fun ApiService.deleteNews(id: String) {
    client.delete("news/$id")
}
