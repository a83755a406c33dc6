/*
 * Fetches an athlete's makeup credits from the API, returning an empty list on any failure.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.MakeupCredit

internal suspend fun ClientViewModel.loadMakeupCredits(athlete: Athlete): List<MakeupCredit> =
    if (athlete.makeupLeft <= 0) {
        // A zero or negative balance skips the request.
        emptyList()
    } else {
        try {
            api.makeupCredits(athlete.id).items
        } catch (e: Throwable) {
            emptyList()
        }
    }
