package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Pool directions
suspend fun ApiService.poolDirections(): PoolDirectionsResponse =
    client.get(pathUrl("pool-settings/directions")).body()
suspend fun ApiService.createPoolDirection(title: String): PoolDirectionsResponse =
    client.post(pathUrl("pool-settings/directions")) {
        // The JSON content type lets Ktor content negotiation choose the serializer for the object
        // given to setBody.
        contentType(ContentType.Application.Json)
        setBody(CreatePoolDirectionRequest(title))
    }.body()
suspend fun ApiService.updatePoolDirection(id: String, title: String): PoolDirectionsResponse =
    client.put(pathUrl("pool-settings/directions/$id")) {
        contentType(ContentType.Application.Json)
        setBody(UpdatePoolDirectionRequest(title))
    }.body()
suspend fun ApiService.deletePoolDirection(id: String): PoolDirectionsResponse =
    client.delete("pool-settings/directions/$id").body()
/**
 * Ids are sent in list order, with duplicates and empty lists passed through unchanged.
 */
suspend fun ApiService.orderPoolDirections(ids: List<String>): PoolDirectionsResponse =
    client.post("pool-settings/directions/order") {
        setBody(PoolDirectionOrder(ids))
    }.body()

// Blog articles
suspend fun ApiService.poolArticles(): PoolArticlesResponse =
    client.get("blog/articles").body()
