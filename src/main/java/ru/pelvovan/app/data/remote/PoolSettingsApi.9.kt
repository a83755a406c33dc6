package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpMethod

// These functions approve or reject coach profile requests and load the pool closures,
// each sending a request through the API service's HTTP client and reading the reply.
suspend fun ApiService.approveCoachProfile(requestId: String, body: PoolCoachDecision): PoolOk =
    client.request { method = HttpMethod.Post; url("pool-settings/coach-requests/$requestId/approve"); setBody(body) }.body()

/**
 * Unlike approve, reject builds the PoolCoachDecision itself, setting only adminNote, so both
 * endpoints receive the same body type; a null note is passed through unchanged.
 */
suspend fun ApiService.rejectCoachProfile(requestId: String, note: String?): PoolOk =
    client.request { method = HttpMethod.Post; url("pool-settings/coach-requests/$requestId/reject"); setBody(PoolCoachDecision(adminNote = note)) }.body()

/**
 * A GET with no body; the reply is decoded straight into PoolClosuresResponse.
 */
suspend fun ApiService.poolClosures(): PoolClosuresResponse = client.request { url("pool-settings/closures"); method = HttpMethod.Get }.body()
