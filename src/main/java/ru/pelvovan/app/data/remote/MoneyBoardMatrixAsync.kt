/*
 * Fetches the pay matrix for the given from value; unlike the sibling loaders, any failure from
 * the call propagates to the caller.
 */
package ru.pelvovan.app.data.remote

internal suspend fun moneyBoardMatrixAsync(service: ApiService, from: String?): MoneyMatrix =
    service.payMatrix(from)
