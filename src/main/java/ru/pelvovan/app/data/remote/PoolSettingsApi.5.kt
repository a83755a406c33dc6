package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

// Paths are relative; the client's default request supplies the base URL.

suspend fun ApiService.poolArticle(id: String): PoolArticle =
    client.get("blog/articles/$id").body()

/**
 * The result is decoded from the server's response, not copied from the request.
 */
suspend fun ApiService.addPoolArticle(body: PoolArticleRequest): PoolArticleSaved =
    client.post("blog/articles") {
        // Serialization and content type come from the client's setup; none is set here.
        setBody(body)
    }.body()
