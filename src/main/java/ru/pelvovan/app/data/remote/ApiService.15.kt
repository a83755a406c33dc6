package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * Paths are relative, so the client needs a configured base URL.
 */
class ApiService(private val client: HttpClient) {

    suspend fun sendMessage(body: MessageRequest): MessageResponse =
        client.post("messages") { setBody(body) }.body()

    suspend fun appRelease(): AppRelease =
        client.get("app/release") { header("X-Pool-Background", "1") }.body()

    /**
     * The whole APK is buffered into memory before returning.
     */
    suspend fun appApk(): ByteArray =
        client.get("app/apk").body<ByteArray>()

}
