package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * A missing price becomes an explicit JSON null rather than being left out, so the key stays
 * present.
 */
fun priceJson(value: Double?): JsonElement =
    value?.let { JsonPrimitive(it) } ?: JsonNull

suspend fun ApiService.poolPrices(): PoolPricesResponse = client.get("pool-settings/prices").body()

/**
 * The year is sent in the path, not in the body.
 */
suspend fun ApiService.savePoolPrices(year: Int, body: PoolPricesRequest): PoolPricesResponse =
    client.put("pool-settings/prices/$year") { setBody(body) }.body()

suspend fun ApiService.poolCoaches(): PoolCoachesResponse = client.get("pool-settings/coaches").body()
