package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody

suspend fun ApiService.setPlanPrices(planId: String, prices: List<Int>) {
    client.patch("plans/$planId/prices") {
        setBody(MoneyPricesRequest(prices))
    }
}

suspend fun ApiService.officeReceipts(period: String): MoneyReceipts =
    client.get("documents/receipts") {
        parameter("period", period)
    }.body()

suspend fun ApiService.issueReceipts(period: String, athleteId: String? = null): MoneyIssued =
    client.post("documents/receipts/issue") {
        parameter("period", period)
        // When athleteId is null the athlete parameter is omitted from the query.
        if (athleteId != null) parameter("athlete", athleteId)
        // Period and athlete travel only as query parameters; the body is always an empty JSON
        // object.
        setBody("{}")
    }.body()
