package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

// ──────────────────────────────────────────────
// TEAM / CHAT EXTENSIONS (appended to ApiService usage via top-level extension funcs)
// ──────────────────────────────────────────────

suspend fun ApiService.chatTeamSend(text: String): ChatActionResponse =
    client.post("chat/team") { setBody(ChatTeamRequest(text)) }.body()

/**
 * Same "chat/team" path as chatTeamSend; only the DELETE method makes this a clear instead of a
 * send.
 */
suspend fun ApiService.chatTeamClear(): ChatClearResponse =
    client.delete("chat/team").body()

/**
 * body() throws if the reply cannot be read as ChatPeerList.
 */
suspend fun ApiService.chatPeers(): ChatPeerList =
    client.get("chat/peers").body()
