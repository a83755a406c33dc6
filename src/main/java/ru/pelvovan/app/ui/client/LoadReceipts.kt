package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.ReceiptsResponse

/** Loads the athlete's receipts; on failure a default [ReceiptsResponse] is returned. */
internal suspend fun ClientViewModel.loadReceipts(athlete: Athlete) =
    try {
        api.myReceipts(athlete.id)
    } catch (e: Throwable) {
        // ReceiptsResponse() compiles only while every constructor parameter has a default.
        ReceiptsResponse()
    }
