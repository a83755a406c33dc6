package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/** Лента чата с собеседником */
suspend fun ApiService.chatPeer(coachId: String): ChatPeerPage =
    client.get("chat/peer/$coachId").body()

/** Написать собеседнику */
suspend fun ApiService.chatPeerSend(coachId: String, text: String): ChatActionResponse =
    client.post("chat/peer/$coachId") { setBody(ChatPeerRequest(text)) }.body()

/** Поиск собеседников */
suspend fun ApiService.chatSearch(q: String): ChatSearchResponse =
    client.get("chat/search") { parameter("q", q) }.body()
