package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class ApiService(
    private val client: HttpClient
) {
    suspend fun rejectRequest(id: String, body: DecisionRequest?) = client.post("requests/$id/reject") { setBody(body) }

    /**
     * Always sends a DecisionRequest built from its default values, so closing uses the same body
     * type as rejecting.
     */
    suspend fun closeRequest(id: String) = client.post("requests/$id/close") { setBody(DecisionRequest()) }

    suspend fun returnRequest(id: String, note: String) = client.post("requests/$id/return") {
        setBody(ReturnRequest(note = note))
    }

    suspend fun changeRequestGroup(id: String, groupId: String) = client.patch("requests/$id") {
        setBody(RequestGroupChange(groupId = groupId))
    }

    suspend fun changeRequestStart(id: String, startDate: String) = client.patch("requests/$id/start") {
        setBody(RequestStartChange(startDate = startDate))
    }

    suspend fun editMyAthlete(id: String, body: OwnAthleteEdit?) = client.patch("me/athletes/$id") { setBody(body) }

    /**
     * Only this call decodes its response. The other calls return the raw HttpResponse, so callers
     * must check the status themselves.
     */
    suspend fun addSlot(groupId: String, body: SlotRequest?): SlotResponse =
        client.post("groups/$groupId/slots") { setBody(body) }.body()

}
