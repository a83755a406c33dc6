/*
 * Loads thumbnails for one chunk of (postId, file) pairs concurrently, returning each postId with
 * a nullable bitmap.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import ru.pelvovan.app.data.remote.MediaFile

internal suspend fun loadThumbsGot(
    chunk: List<Pair<String, MediaFile>>,
    model: ClientViewModel,
): List<Pair<String, ImageBitmap?>> = coroutineScope {
    // awaitAll keeps the input order, and if any load throws, coroutineScope cancels the other
    // loads.
    chunk.map { (postId, f) ->
        async { loadThumb(postId, f, model) }
    }.awaitAll()
}
