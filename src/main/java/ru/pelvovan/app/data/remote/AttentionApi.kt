/*
 * Calls for the call-list screen, all made through the ApiService's shared client. One fetches the
 * list, one marks rows of a given kind as handled, and one sends a text to chosen athletes.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

// ── «На обзвон» ──

suspend fun attention(api: ApiService): AttentionResponse = api.client.get("dashboard/attention").body()

/**
 * Posts the kind with the athlete ids; the response is never read, so any reply body is discarded.
 */
suspend fun attentionHandled(api: ApiService, kind: String, ids: List<String>) {
    api.client.post("dashboard/attention/handled") { setBody(AttentionHandledRequest(kind, ids)) }
}

/**
 * Posts the ids and text and decodes the reply, whose sent count defaults to zero.
 */
suspend fun broadcast(api: ApiService, ids: List<String>, text: String): BroadcastResponse =
    api.client.post("dashboard/broadcast") { setBody(BroadcastRequest(ids, text)) }.body()
