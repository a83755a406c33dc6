package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * body() throws if the reply cannot be converted to ChatActionResponse.
 */
suspend fun ApiService.chatStaffSend(text: String) =
    client.post("chat/staff") { setBody(ChatStaffRequest(text)) }.body<ChatActionResponse>()

suspend fun ApiService.chatStaffThreads() =
    client.get("chat/staff/threads").body<ChatStaffThreadList>()

/**
 * coachId goes into the path as is, so it must be one path segment.
 */
suspend fun ApiService.chatStaffThread(coachId: String) =
    client.get("chat/staff/$coachId").body<ChatStaffPage>()
