package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

suspend fun ApiService.unmatchedPayments(): MoneyUnmatchedResponse =
    client.get("subscriptions/unmatched").body()

suspend fun ApiService.markPaid(
    athleteId: String,
    month: String,
    method: String,
    confirmOverlap: Boolean = false,
    overlapReason: String? = null,
    amount: Double? = null,
): MoneyPaid =
    client.post("subscriptions") {
        // paid is always 1, so this call only records payments; confirm_overlap is sent as true or
        // null, never false.
        setBody(
            MoneyMarkRequest(
                athlete_id = athleteId,
                paid = 1,
                for_month = month,
                method = method,
                confirm_overlap = if (confirmOverlap) true else null,
                overlap_reason = overlapReason,
                amount = amount,
            )
        )
    }.body()
