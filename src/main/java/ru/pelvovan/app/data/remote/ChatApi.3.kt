package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.url

// ── Chat ────────────────────────────────────────────────────────────────────

suspend fun ApiService.chatClearStaff(): ChatClearResponse =
    client.delete { url("chat/staff") }.body<ChatClearResponse>()

/**
 * The id goes into the path unchanged; body() throws if the reply cannot be read as
 * ChatActionResponse.
 */
suspend fun ApiService.chatAck(messageId: String): ChatActionResponse =
    client.post { url("chat/$messageId/ack") }.body<ChatActionResponse>()

/**
 * Same request shape as chatAck; only the last path segment differs.
 */
suspend fun ApiService.chatForward(messageId: String): ChatActionResponse =
    client.post { url("chat/$messageId/forward") }.body<ChatActionResponse>()
