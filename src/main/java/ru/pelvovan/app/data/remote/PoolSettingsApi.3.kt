package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody

suspend fun ApiService.addPoolDirection(body: PoolDirectionRequest): PoolDirectionsResponse = client.post("pool-settings/directions") { setBody(body) }.body()

/**
 * Uses the same request body as add, but PATCHes the existing direction identified by id.
 */
suspend fun ApiService.editPoolDirection(id: String, body: PoolDirectionRequest): PoolDirectionsResponse = client.patch("pool-settings/directions/$id") {
    setBody(body)
}.body()
