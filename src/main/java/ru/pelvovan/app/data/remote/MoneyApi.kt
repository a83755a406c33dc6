package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Loads the matrix, unmatched transactions, plan and recognized payments in parallel.
suspend fun ApiService.moneyBoard(
    from: String? = null,
    recognizedDay: String? = null,
): MoneyBoard = coroutineScope {
    val matrixD = async { payMatrix(from) }
    val unmatchedD = async { unmatched() }
    val planD = async { plan() }
    val recognizedD = async { recognizedFromStatement(recognizedDay) }
    // All four requests are already running; if any fails, coroutineScope cancels the others and
    // rethrows, so no partial board is built.
    MoneyBoard(
        matrix = matrixD.await(),
        unmatched = unmatchedD.await(),
        plan = planD.await(),
        recognized = recognizedD.await(),
    )
}

suspend fun ApiService.payMatrix(from: String? = null): MoneyMatrix {
    val statement = client.request("subscriptions/matrix") {
        method = HttpMethod.Get
        // A null from sends no query parameter at all, not an empty one.
        from?.let { parameter("from", it) }
    }
    return statement.body()
}

// GET /subscriptions/statement/recognized
suspend fun ApiService.recognizedFromStatement(date: String? = null): MoneyRecognized {
    val statement = client.request("subscriptions/statement/recognized") {
        method = HttpMethod.Get
        // Likewise, a null date omits the parameter.
        date?.let { parameter("date", it) }
    }
    return statement.body()
}
