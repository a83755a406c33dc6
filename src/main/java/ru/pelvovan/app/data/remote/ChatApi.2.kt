package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

suspend fun ApiService.chatSend(
        kind: String,
        text: String,
        athleteId: String? = null,
        sessionId: String? = null,
        bookingId: String? = null,
    ): ChatActionResponse = client.post("chat/branch") {
        // Positional arguments follow ChatSendRequest's order, not this function's, so athleteId
        // goes before text.
        setBody(ChatSendRequest(kind, athleteId, text, sessionId, bookingId))
    }.body()

    suspend fun ApiService.chatClearBranch(
        kind: String,
        athleteId: String? = null,
    ): ChatClearResponse = client.delete("chat/branch") {
        parameter("kind", kind)
        // A null athleteId leaves athlete_id out of the query entirely, rather than sending it
        // empty.
        if (athleteId != null) parameter("athlete_id", athleteId)
    }.body()
