/*
 * Downloads and decodes each missing event cover in turn, writing each result into the view
 * model's state as soon as it is ready.
 */
package ru.pelvovan.app.ui.client

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Загрузчик обложек событий: качает файлы и сохраняет их в состояние [ClientViewModel]. */
internal class EventCoversLoader(
    private val missing: List<String>,
    private val model: ClientViewModel,
) {
    suspend fun load() {
        for (id in missing) {
            // Failures other than cancellation become a null entry for that id; cancellation is
            // rethrown, so the loop stops.
            val bitmap = runCatching {
                val (bytes, _) = model.api.fileBytes(id)
                withContext(Dispatchers.Default) { decodeEventCover(bytes) }
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()
            model._state.update { state ->
                state.copy(eventCovers = state.eventCovers + (id to bitmap))
            }
        }
    }
}
