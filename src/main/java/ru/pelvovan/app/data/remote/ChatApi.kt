/*
 * Declares the chat HTTP calls as suspend extension functions on ApiService, each of which builds
 * a relative path, query parameters or a request body and decodes the reply into a typed result. A
 * small group of functions goes through send, which applies the HTTP method and the caller's block
 * and turns a ResponseException into ServerFaultException. Its get and post wrappers decode the
 * body into the reified type, and postIgnoringBody leaves the body unread. The remaining functions
 * call client directly, so any exception from the client reaches the caller unchanged. Branch
 * calls identify a branch by kind plus an optional athleteId, which is left out of the query when
 * null.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod

// MARK: - Чат с Диспетчерской.

const val CHAT_FORWARDED_TO_SUPPORT = "support"

/** An error status from the server; [code] is the HTTP status. */
class ServerFaultException(val code: Int, cause: ResponseException) : Exception(cause.message, cause)

/**
 * Shared entry point for the wrapped calls. Callers that need to react to a particular status,
 * such as chatIntro, must come through here, because only this path exposes the status as an Int
 * on ServerFaultException.
 */
internal suspend fun ApiService.send(method: HttpMethod, path: String, block: HttpRequestBuilder.() -> Unit): HttpResponse =
    try {
        /**
         * The method is set before block runs, so a block that assigns method itself overrides the
         * value passed in.
         */
        client.request(path) { this.method = method; block() }
    } catch (e: ResponseException) {
        // Keeps the original ResponseException as the cause and copies its message. Only the
        // numeric status is exposed, for example 404.
        throw ServerFaultException(e.response.status.value, e)
    }

/**
 * The block is noinline because it is passed on to send, which is not inline. Reified T lets
 * body() pick the deserializer from the call site's expected type.
 */
internal suspend inline fun <reified T> ApiService.get(path: String, noinline block: HttpRequestBuilder.() -> Unit = {}): T =
    send(HttpMethod.Get, path, block).body()

internal suspend inline fun <reified T> ApiService.post(path: String, noinline block: HttpRequestBuilder.() -> Unit = {}): T =
    send(HttpMethod.Post, path, block).body()

/**
 * The HttpResponse from send is dropped without reading a body. Error statuses still surface as
 * ServerFaultException.
 */
internal suspend fun ApiService.postIgnoringBody(path: String, block: HttpRequestBuilder.() -> Unit) {
    send(HttpMethod.Post, path, block)
}

/** GET /chat/branches — список веток чата. */
suspend fun ApiService.chatBranches(): ChatBranchList = client.get("chat/branches").body()

/** GET /chat/branch?kind=&athlete_id= — страница (первая) ветки. */
suspend fun ApiService.chatBranch(kind: String, athleteId: String? = null): ChatBranchPage =
    client.get("chat/branch") {
        parameter("kind", kind)
        // With a null athleteId the query carries only kind, for example chat/branch?kind=x.
        if (athleteId != null) parameter("athlete_id", athleteId)
    }.body()

/** GET /chat/branch/older?kind=&athlete_id=&before= — надкурсорная подгрузка вверх. */
suspend fun ApiService.chatBranchOlder(kind: String, athleteId: String?, before: String): ChatBranchPage =
    get("chat/branch/older") {
        parameter("kind", kind)
        if (athleteId != null) parameter("athlete_id", athleteId)
        // before is a cursor that the caller passes through unchanged. This function neither reads
        // nor checks it.
        parameter("before", before)
    }

/** GET /chat/branch/poll?kind=&athlete_id=&since= — дельта «с курсора вниз» (мета). */
suspend fun ApiService.chatBranchPoll(kind: String, athleteId: String?, since: String): ChatPollResponse =
    get("chat/branch/poll") {
        parameter("kind", kind)
        if (athleteId != null) parameter("athlete_id", athleteId)
        // since is the cursor for the delta. As with before, it is sent as-is.
        parameter("since", since)
    }

/** POST /chat/read/ack — ack read_pos. */
suspend fun ApiService.chatReadAck(kind: String, athleteId: String?, lastSeen: String) {
    // The body object holds kind, athleteId and lastSeen in that constructor order. The reply is
    // not decoded, so this function returns Unit on success.
    postIgnoringBody("chat/read/ack") {
        setBody(ChatReadAckBody(kind, athleteId, lastSeen))
    }
}

/** POST /chat/unread/clear-all — одним тапом прочитать все ветки на сервере. */
suspend fun ApiService.chatUnreadClearAll() {
    // An EmptyBody instance is still sent, so the POST always carries a body object.
    postIgnoringBody("chat/unread/clear-all") { setBody(EmptyBody()) }
}

/** POST /chat/support/feedback — обратная связь в поддержку. */
suspend fun ApiService.chatSendFeedback(text: String): ChatSendAck =
    post("chat/support/feedback") { setBody(ChatFeedbackBody(text)) }

/** GET /athlete/chat-intro — вводный guide-текст (КУДА ЧТО ПИСАТЬ); 404 → null. */
suspend fun ApiService.chatIntro(): ChatIntroText? {
    // Wrapped so that a missing intro text can be told apart from other failures.
    return try {
        get("athlete/chat-intro")
    } catch (e: ServerFaultException) {
        // Only status 404 becomes null. Any other code, for example 500, is rethrown to the caller
        // unchanged.
        if (e.code == 404) null else throw e
    }
}

/**
 * Calls client.post directly, so error statuses are not wrapped. sessionId and bookingId default
 * to null and go into the request body, not the query.
 */
suspend fun ApiService.chatSend(
        kind: String,
        text: String,
        athleteId: String? = null,
        sessionId: String? = null,
        bookingId: String? = null,
    ): ChatActionResponse = client.post("chat/branch") {
        setBody(ChatSendRequest(kind, athleteId, text, sessionId, bookingId))
    }.body()

    /**
     * A DELETE on the same chat/branch path as chatSend, with the branch selected by query
     * parameters.
     */
    suspend fun ApiService.chatClearBranch(
        kind: String,
        athleteId: String? = null,
    ): ChatClearResponse = client.delete("chat/branch") {
        parameter("kind", kind)
        if (athleteId != null) parameter("athlete_id", athleteId)
    }.body()

// ── Chat ────────────────────────────────────────────────────────────────────

suspend fun ApiService.chatClearStaff(): ChatClearResponse =
    client.delete { url("chat/staff") }.body<ChatClearResponse>()

/**
 * url() inside the builder sets the relative path. The message id is inserted into the path
 * unescaped.
 */
suspend fun ApiService.chatAck(messageId: String): ChatActionResponse =
    client.post { url("chat/$messageId/ack") }.body<ChatActionResponse>()

suspend fun ApiService.chatForward(messageId: String): ChatActionResponse =
    client.post { url("chat/$messageId/forward") }.body<ChatActionResponse>()

// Suspend calls that send coach-to-support, escalation and to-support chat requests and
// read their responses.

suspend fun ApiService.chatCoachToSupport(messageId: String): ChatActionResponse = client.post("chat/$messageId/to-support").body()

/**
 * reason defaults to null and is passed as-is inside ChatEscalateRequest.
 */
suspend fun ApiService.chatEscalate(
    athleteId: String,
    reason: String? = null
): ChatActionResponse {
    return client.post("chat/escalate") {
        setBody(ChatEscalateRequest(athleteId, reason))
    }.body()
}

/**
 * Uses the same chat/{id}/to-support path as chatCoachToSupport but decodes the reply as
 * ChatToSupportResponse.
 */
suspend fun ApiService.chatToSupport(clientId: String): ChatToSupportResponse = client.post("chat/$clientId/to-support").body()

// ----- chat -----

suspend fun ApiService.chatToCoach(clientId: String, athleteId: String): ChatToCoachResponse =
    client.post("chat/$clientId/to-coach") {
        setBody(ChatToCoachRequest(athleteId))
    }.body()


suspend fun ApiService.chatCoach(): ChatCoachList =
    client.get("chat/coach").body()

// ----- staff -----
suspend fun ApiService.chatStaff(): ChatStaffPage =
    client.get("chat/staff").body()

/**
 * The return type is inferred from body<ChatActionResponse>().
 */
suspend fun ApiService.chatStaffSend(text: String) =
    client.post("chat/staff") { setBody(ChatStaffRequest(text)) }.body<ChatActionResponse>()

suspend fun ApiService.chatStaffThreads() =
    client.get("chat/staff/threads").body<ChatStaffThreadList>()

/**
 * coachId becomes a path segment. This is the same path that chatStaffReply posts to and
 * chatClearStaffThread deletes.
 */
suspend fun ApiService.chatStaffThread(coachId: String) =
    client.get("chat/staff/$coachId").body<ChatStaffPage>()

// Chat API extensions on ApiService: the staff reply, clear staff thread and team chat requests.
suspend fun ApiService.chatStaffReply(coachId: String, text: String): ChatActionResponse =
    client.post("chat/staff/$coachId") { setBody(ChatStaffRequest(text)) }.body()

/**
 * A DELETE with no body or parameters. The target thread is chosen only by coachId in the path.
 */
suspend fun ApiService.chatClearStaffThread(coachId: String): ChatClearResponse =
    client.delete("chat/staff/$coachId").body()

/**
 * A GET on chat/team. chatTeamSend posts and chatTeamClear deletes on that same path.
 */
suspend fun ApiService.chatTeam(): ChatTeamPage =
    client.get("chat/team").body()

// ──────────────────────────────────────────────
// TEAM / CHAT EXTENSIONS (appended to ApiService usage via top-level extension funcs)
// ──────────────────────────────────────────────

suspend fun ApiService.chatTeamSend(text: String): ChatActionResponse =
    client.post("chat/team") { setBody(ChatTeamRequest(text)) }.body()

/**
 * Returns the server's clear result as ChatClearResponse, the same type that the other clear calls
 * use.
 */
suspend fun ApiService.chatTeamClear(): ChatClearResponse =
    client.delete("chat/team").body()

/**
 * Like the other direct client calls, this does not convert a ResponseException into
 * ServerFaultException.
 */
suspend fun ApiService.chatPeers(): ChatPeerList =
    client.get("chat/peers").body()

/** Лента чата с собеседником */
suspend fun ApiService.chatPeer(coachId: String): ChatPeerPage =
    client.get("chat/peer/$coachId").body()

/** Написать собеседнику */
suspend fun ApiService.chatPeerSend(coachId: String, text: String): ChatActionResponse =
    client.post("chat/peer/$coachId") { setBody(ChatPeerRequest(text)) }.body()

/** Написать семье от администратора; ответ семьи придёт в «Чаты». */
suspend fun ApiService.replyToClient(clientId: String, text: String): ChatActionResponse =
    client.post("chat/$clientId/reply") { setBody(ChatStaffRequest(text)) }.body()

/** Семьи, писавшие администратору из кабинета. */
suspend fun ApiService.chatClients(): ChatClientList =
    client.get("chat/clients").body()

/** Переписка семьи с администратором. */
suspend fun ApiService.chatClient(clientId: String): ChatResponse =
    client.get("chat/clients/$clientId").body()

/** Поиск собеседников */
suspend fun ApiService.chatSearch(q: String): ChatSearchResponse =
    client.get("chat/search") { parameter("q", q) }.body()
