/*
 * Extension functions on ApiService call the group-chat endpoints through its client: the list and
 * feed calls decode the response body into result types, while send and remove ignore the
 * response.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * When mine is false the request goes out with no mine parameter at all, not with a zero value.
 */
suspend fun ApiService.groupChats(mine: Boolean = false): GroupChatList =
    client.get("group-chat") { if (mine) parameter("mine", "1") }.body()

suspend fun ApiService.groupChatFeed(groupId: String, background: Boolean = false): GroupChatFeed =
    client.get("group-chat/$groupId") {
        // The header is present only on background fetches, so callers can tell the server those
        // apart from ordinary feed loads.
        if (background) header("X-Pool-Background", "1")
    }.body()

suspend fun ApiService.sendGroupChat(groupId: String, text: String) {
    // The response is neither read nor returned to the caller.
    client.post("group-chat/$groupId") { setBody(GroupChatSend(text)) }
}

suspend fun ApiService.removeGroupChatMessage(groupId: String, messageId: String) {
    client.delete("group-chat/$groupId/$messageId")
}
