package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class ApiService(private val client: HttpClient) {

    /**
     * months defaults to 1 and is always sent, even when the caller omits it.
     */
    suspend fun subscriptionPrice(
        athleteId: String,
        months: Int = 1,
        validFrom: String? = null,
    ): SubscriptionPrice =
        client.get("subscriptions/price") {
            parameter("athlete_id", athleteId)
            parameter("months", months)
            // A null validFrom leaves valid_from out of the query entirely instead of sending an
            // empty value.
            validFrom?.let { parameter("valid_from", it) }
        }.body()

    suspend fun issueSubscription(body: IssueSubscriptionRequest): IssueSubscriptionResponse =
        client.post("subscriptions") { setBody(body) }.body()

    suspend fun subscriptionsByAthlete(athleteId: String): SubscriptionsResponse =
        client.get("subscriptions/athlete/$athleteId").body()
}
