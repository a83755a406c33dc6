package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.Certificate

/** Loads the athlete's certificates; on failure an empty list is returned. */
internal suspend fun ClientViewModel.loadCertificates(athlete: Athlete): List<Certificate> =
    try {
        // Only the items list is returned; any other response fields are dropped.
        api.certificates(athlete.id).items
    } catch (e: Throwable) {
        emptyList()
    }
