package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * Paths are relative, so the injected client must already carry the base URL.
 */
class ApiService(
    private val client: HttpClient,
) {
    suspend fun refresh(body: RefreshRequest): TokensResponse = client.post("auth/refresh") { setBody(body) }.body()

    suspend fun me(): Me = client.get("auth/me").body()

    suspend fun deletionPreview(): AccountDeletionView = client.get("me/deletion").body()

}
