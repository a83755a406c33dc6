/*
 * Fetches AthleteInfo for every athlete concurrently and collects the results keyed by athlete id.
 */
package ru.pelvovan.app.ui.client

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import ru.pelvovan.app.data.remote.Athlete

/** Загрузчик карты [AthleteInfo]: по спортсмену—параллельно. */
internal class AthleteInfoMap(
    private val athletes: List<Athlete>,
    private val model: ClientViewModel,
) {
    suspend fun load(): Map<String, AthleteInfo> = coroutineScope {
        // If any load throws, coroutineScope cancels the others and rethrows; duplicate ids keep
        // the later athlete's result.
        athletes.map { athlete ->
            async { athlete.id to model.loadAthleteInfo(athlete) }
        }.awaitAll().toMap()
    }
}
