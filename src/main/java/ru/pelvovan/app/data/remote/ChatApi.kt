package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody

// MARK: - Чат с Диспетчерской.

const val CHAT_FORWARDED_TO_SUPPORT = "support"

/** GET /chat/branches — список веток чата. */
suspend fun ApiService.chatBranches(): ChatBranchList = client.get("chat/branches").body()

/** GET /chat/branch?kind=&athlete_id= — страница (первая) ветки. */
suspend fun ApiService.chatBranch(kind: String, athleteId: String? = null): ChatBranchPage =
    client.get("chat/branch") {
        parameter("kind", kind)
        // athlete_id is left out entirely when null, not sent empty; the older, poll and branch
        // requests share this rule.
        if (athleteId != null) parameter("athlete_id", athleteId)
    }.body()

/** GET /chat/branch/older?kind=&athlete_id=&before= — надкурсорная подгрузка вверх. */
suspend fun ApiService.chatBranchOlder(kind: String, athleteId: String?, before: String): ChatBranchPage =
    get("chat/branch/older") {
        parameter("kind", kind)
        if (athleteId != null) parameter("athlete_id", athleteId)
        // before is the upward paging cursor; poll passes since instead to fetch the delta below
        // it.
        parameter("before", before)
    }

/** GET /chat/branch/poll?kind=&athlete_id=&since= — дельта «с курсора вниз» (мета). */
suspend fun ApiService.chatBranchPoll(kind: String, athleteId: String?, since: String): ChatPollResponse =
    get("chat/branch/poll") {
        parameter("kind", kind)
        if (athleteId != null) parameter("athlete_id", athleteId)
        parameter("since", since)
    }

/** POST /chat/read/ack — ack read_pos. */
suspend fun ApiService.chatReadAck(kind: String, athleteId: String?, lastSeen: String) {
    // The response body is never read; the call returns Unit once the post completes.
    postIgnoringBody("chat/read/ack") {
        setBody(ChatReadAckBody(kind, athleteId, lastSeen))
    }
}

/** POST /chat/unread/clear-all — одним тапом прочитать все ветки на сервере. */
suspend fun ApiService.chatUnreadClearAll() {
    // An explicit empty body is set although the request carries no fields.
    postIgnoringBody("chat/unread/clear-all") { setBody(EmptyBody()) }
}

/** POST /chat/support/feedback — обратная связь в поддержку. */
suspend fun ApiService.chatSendFeedback(text: String): ChatSendAck =
    post("chat/support/feedback") { setBody(ChatFeedbackBody(text)) }

/** GET /athlete/chat-intro — вводный guide-текст (КУДА ЧТО ПИСАТЬ); 404 → null. */
suspend fun ApiService.chatIntro(): ChatIntroText? {
    return try {
        get("athlete/chat-intro")
    } catch (e: ServerFaultException) {
        // Only a 404 means there is no intro text and yields null; every other server fault is
        // rethrown to the caller.
        if (e.code == 404) null else throw e
    }
}
