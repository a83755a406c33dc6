package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

// ----- chat -----

suspend fun ApiService.chatToCoach(clientId: String, athleteId: String): ChatToCoachResponse =
    client.post("chat/$clientId/to-coach") {
        // clientId is sent only in the URL path; the body carries just athleteId.
        setBody(ChatToCoachRequest(athleteId))
    }.body()


/**
 * No arguments or query; the fixed path alone selects this list.
 */
suspend fun ApiService.chatCoach(): ChatCoachList =
    client.get("chat/coach").body()

// ----- staff -----
suspend fun ApiService.chatStaff(): ChatStaffPage =
    client.get("chat/staff").body()
