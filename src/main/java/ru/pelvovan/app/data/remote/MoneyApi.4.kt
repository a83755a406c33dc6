package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * Unlike assignUnmatched, an unreadable response body here throws instead of giving a default.
 */
suspend fun ApiService.unmarkMonth(month: String): MoneyUnmarked =
    client.post("subscriptions/unmark-month") { setBody(MoneyMonthRequest(month)) }.body()

/**
 * `confirmed` может содержать «confirm_payer» и «confirm_by_hand»:
 * каждый найденный флаг отправляется как true, остальные — как null.
 * Если ответ не удалось прочитать, возвращается пустой [MoneyAssignDone].
 */
suspend fun ApiService.assignUnmatched(
    id: String,
    athleteId: String?,
    month: String? = null,
    confirmed: Set<String> = emptySet(),
): MoneyAssignDone {
    val response = client.post("subscriptions/unmatched/$id/assign") {
        setBody(MoneyAssignRequest(
            athleteId,
            month,
            if ("confirm_payer" in confirmed) true else null,
            if ("confirm_by_hand" in confirmed) true else null,
        ))
    }
    // Only a failure to read the body falls back to an empty MoneyAssignDone; errors from the post
    // call itself still reach the caller.
    return runCatching { response.body<MoneyAssignDone>() }.getOrNull() ?: MoneyAssignDone()
}
