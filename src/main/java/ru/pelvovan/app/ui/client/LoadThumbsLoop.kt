package ru.pelvovan.app.ui.client

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.MediaFile

internal suspend fun loadThumbsLoop(
    wanted: List<Pair<String, MediaFile>>,
    model: ClientViewModel,
) {
    // превью грузим порциями по 3 параллельно, каждую порцию сразу кладём в состояние
    wanted.chunked(3).forEach { chunk ->
        val got = loadThumbsGot(chunk, model)
        // update may rerun this lambda on concurrent changes, so always merge into the current
        // value.
        model._state.update {
            it.copy(mediaThumbs = it.mediaThumbs + got)
        }
    }
}
