package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Paths are relative, so each request depends on a base URL set on the injected client.
 */
class ApiService(private val client: HttpClient) {

    /**
     * body() decodes into the declared return type and throws if the response cannot be decoded.
     */
    suspend fun summary(): Summary = client
        .get("dashboard/summary")
        .body()

    suspend fun ownerSummary(): OwnerSummary = client
        .get("dashboard/owner")
        .body()

    suspend fun lanes(): LanesResponse = client
        .get("dashboard/lanes")
        .body()

    suspend fun missing(): MissingResponse = client
        .get("dashboard/missing")
        .body()
}
