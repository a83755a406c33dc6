package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody

// Suspend calls that send coach-to-support, escalation and to-support chat requests and
// read their responses.

suspend fun ApiService.chatCoachToSupport(messageId: String): ChatActionResponse = client.post("chat/$messageId/to-support").body()

suspend fun ApiService.chatEscalate(
    athleteId: String,
    reason: String? = null
): ChatActionResponse {
    return client.post("chat/escalate") {
        // A null reason is still sent in the request body.
        setBody(ChatEscalateRequest(athleteId, reason))
    }.body()
}

/**
 * Same "chat/{id}/to-support" route as chatCoachToSupport, but takes a client id and reads
 * ChatToSupportResponse.
 */
suspend fun ApiService.chatToSupport(clientId: String): ChatToSupportResponse = client.post("chat/$clientId/to-support").body()
