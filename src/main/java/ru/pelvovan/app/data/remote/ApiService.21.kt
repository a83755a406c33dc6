package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

class ApiService(private val client: HttpClient) {

    suspend fun setGroupCapacity(groupId: String, capacity: Int): GroupCapacityResponse =
        client.patch("groups/$groupId/capacity") { setBody(GroupCapacityRequest(capacity)) }.body()

    /**
     * share defaults to null, so a lane count can be sent without lane share answers.
     */
    suspend fun setGroupLanes(
        groupId: String,
        lanes: Int,
        share: List<LaneShareAnswer>? = null,
    ): GroupLanesResponse =
        client.patch("groups/$groupId") { setBody(GroupLanesRequest(lanes, share)) }.body()

    /**
     * Returns the raw response without reading a body, so callers must check the status
     * themselves; the other HttpResponse methods below work the same way.
     */
    suspend fun closeGroup(groupId: String): HttpResponse =
        client.delete("groups/$groupId")

    suspend fun editAthlete(athleteId: String, body: EditAthleteRequest?): HttpResponse =
        client.patch("staff/athletes/$athleteId") { setBody(body) }

    suspend fun archiveAthlete(athleteId: String): HttpResponse =
        client.delete("staff/athletes/$athleteId")

    suspend fun editProfile(body: ProfileRequest?): HttpResponse =
        client.patch("me") { setBody(body) }
}
