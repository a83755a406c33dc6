package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareDelete
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

class ApiService(
    private val client: HttpClient,
) {
    /**
     * The deletion request goes as a POST body, not a DELETE, and the reply is decoded as
     * AccountDeleted.
     */
    suspend fun deleteAccount(body: AccountDeleteRequest): AccountDeleted =
        client.preparePost("me/deletion") { setBody(body) }.execute().body()

    suspend fun athletes(): AthletesResponse = client.prepareGet("me/athletes").execute().body()
    /**
     * Returns the raw response without decoding a body or checking the status here, so the caller
     * decides whether the removal succeeded.
     */
    suspend fun removeAthlete(id: String): HttpResponse = client.prepareDelete("me/athletes/$id").execute()

    // посещения за последние days дней
    suspend fun myVisits(days: Int = 21): VisitsResponse =
        client.prepareGet("visits/my") { parameter("days", days) }.execute().body()
}
