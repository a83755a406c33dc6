package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

// ── Абонементы / отметки оплат ──
suspend fun ApiService.overpayCase(athleteId: String, period: String): MoneyOverpayCase =
    client.get("subscriptions/overpay") {
        parameter("athlete_id", athleteId)
        parameter("period", period)
    }.body()

suspend fun ApiService.overpayDecide(decision: MoneyOverpayDecision) {
    // Same path as the GET in overpayCase: GET reads the case, POST sends the decision, and the
    // reply body is ignored.
    client.post("subscriptions/overpay") {
        setBody(decision)
    }
}

suspend fun ApiService.unmarkPaid(athleteId: String, month: String): MoneyUnmarked =
    client.post("subscriptions/unmark") {
        // Arguments are positional, so athleteId must stay first and month second.
        setBody(MoneyUnmarkRequest(athleteId, month))
    }.body()
