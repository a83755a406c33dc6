package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * Paths are relative, so every request resolves against the base URL configured on the injected
 * client.
 */
class ApiService(
    private val client: HttpClient,
) {
    suspend fun hall(): HallResponse = client.get("hall").body()

    suspend fun chat(): ChatResponse = client.get("chat").body()

    suspend fun ask(
        text: String,
        attachmentId: String? = null,
        topic: String? = null,
    ) = client.post("chat") {
        // Serializing this object requires a content-negotiation serializer installed on the
        // client.
        setBody(ChatRequest(text, attachmentId, topic))
    }

    suspend fun removeAward(id: String) = client.delete("awards/$id")

    suspend fun exchangeAward(body: ExchangeRequest) = client.post("awards/exchange") {
        setBody(body)
    }
}
