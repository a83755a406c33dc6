package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

/**
 * Paths are relative, so the HttpClient must supply the base URL and a serializer for setBody and
 * body().
 */
class ApiService(
    private val client: HttpClient
) {

    // ── Plans ─────────────────────────────────────────────────────────────────

    suspend fun plans(): PlansResponse =
        client.get("plans").body()

    // ── Clients ───────────────────────────────────────────────────────────────
    suspend fun addClient(body: NewClientRequest): NewClientResponse =
        client.post("staff/clients") { setBody(body) }.body()

    // ── Groups ────────────────────────────────────────────────────────────────
    suspend fun createGroup(body: NewGroupRequest): NewGroupResponse =
        client.post("groups") { setBody(body) }.body()

    /**
     * Returns the raw HttpResponse without decoding a body, so the caller must check the status
     * itself.
     */
    suspend fun editGroup(groupId: String, body: EditGroupRequest): HttpResponse =
        client.patch("groups/$groupId") { setBody(body) }

}
