/*
 * Requests recognized statement data for the given day; anything thrown by the call becomes null.
 */
package ru.pelvovan.app.data.remote

internal suspend fun moneyBoardRecognizedAsync(service: ApiService, recognizedDay: String?): MoneyRecognized? =
    runCatching { service.recognizedFromStatement(recognizedDay) }.getOrNull()
