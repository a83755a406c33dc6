package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

class ApiService(
    private val client: HttpClient,
) {
    /**
     * The raw response is returned without reading its body, so checking the status is left to the
     * caller.
     */
    suspend fun declineSubstitution(id: String): HttpResponse =
        client.post("substitutions/$id/decline")

    /**
     * Cancelling sends DELETE on the substitution itself, while declining POSTs to its decline
     * action.
     */
    suspend fun cancelSubstitution(id: String): HttpResponse =
        client.delete("substitutions/$id")

    /** Скрыть запрос замены. */
    suspend fun hideSubstitution(id: String): HttpResponse =
        client.post("substitutions/$id/hide")

    /** Скрыть все завершённые запросы замены. Возвращает HiddenResponse. */
    suspend fun hideFinishedSubstitutions(): HiddenResponse =
        client.post("substitutions/hide-finished").body()

    /**
     * body() decodes into HistoryResponse here, so a mismatched payload fails in this call.
     */
    suspend fun history(athleteId: String): HistoryResponse =
        client.get("visits/history/$athleteId").body()

    suspend fun awards(athleteId: String): AwardsResponse =
        client.get("awards/athlete/$athleteId").body()

    /** Дать достижение спортсмену. */
    suspend fun giveAward(body: GiveAwardRequest): HttpResponse =
        client.post("awards") { setBody(body) }
}
