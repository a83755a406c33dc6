package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody

// ApiService extension functions for pool blog articles. Each one sends a request through the
// service's client and decodes the typed response body.

suspend fun ApiService.savePoolArticle(id: String, body: PoolArticleRequest): PoolArticleSaved =
    client.put("blog/articles/$id") { setBody(body) }.body()

/**
 * The id is placed straight into the path, so it must not contain a slash.
 */
suspend fun ApiService.deletePoolArticle(id: String): PoolOk =
    client.delete("blog/articles/$id").body()

/**
 * The whole list goes in one PoolArticleOrder body, so its order is what gets posted; an empty
 * list is still sent.
 */
suspend fun ApiService.orderPoolArticles(ids: List<String>): PoolArticlesResponse =
    client.post("blog/articles/order") { setBody(PoolArticleOrder(ids)) }.body()
