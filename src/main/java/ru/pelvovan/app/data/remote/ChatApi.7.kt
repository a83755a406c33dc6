package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

// Chat API extensions on ApiService: the staff reply, clear staff thread and team chat requests.
suspend fun ApiService.chatStaffReply(coachId: String, text: String): ChatActionResponse =
    client.post("chat/staff/$coachId") { setBody(ChatStaffRequest(text)) }.body()

/**
 * Shares the staff reply path; only the DELETE method makes this a clear instead of a new reply.
 */
suspend fun ApiService.chatClearStaffThread(coachId: String): ChatClearResponse =
    client.delete("chat/staff/$coachId").body()

/**
 * Takes no arguments, so every call requests the same path.
 */
suspend fun ApiService.chatTeam(): ChatTeamPage =
    client.get("chat/team").body()
