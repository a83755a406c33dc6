/*
 * Fetches the athlete's RecalcOffers from the API, yielding null instead of throwing on any
 * failure.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.RecalcOffers
import ru.pelvovan.app.data.remote.recalcOffers

internal suspend fun ClientViewModel.loadRecalcOffers(athlete: Athlete): RecalcOffers? =
    try {
        api.recalcOffers(athlete.id)
    } catch (e: Throwable) {
        null
    }
