/*
 * Downloads one media file of a post, decodes it into a thumbnail on Dispatchers.Default and
 * returns it paired with a key; loadThumb builds the loader and runs it in one call.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.pelvovan.app.data.remote.MediaFile
import ru.pelvovan.app.data.remote.mediaFileBytes
import ru.pelvovan.app.decodeThumbnail

/** Загрузчик миниатюры медиа: качает файл и декодирует превью. */
internal class ThumbnailEntry(
    private val postId: String,
    private val file: MediaFile,
    private val model: ClientViewModel,
) {
    suspend fun load(): Pair<String, ImageBitmap?> {
        // For post p1 and file f7 the key is p1/f7.
        val key = "$postId/${file.id}"
        // Any exception, cancellation included, yields a null bitmap.
        val bitmap = runCatching {
            val (bytes, _) = model.api.mediaFileBytes(postId, file.id)
            withContext(Dispatchers.Default) { decodeThumbnail(bytes, 320) }
        }.getOrNull()
        return key to bitmap
    }
}

/** Миниатюра одного файла поста: ключ «пост/файл» и картинка (null — не вышло). */
internal suspend fun loadThumb(postId: String, file: MediaFile, model: ClientViewModel): Pair<String, ImageBitmap?> =
    ThumbnailEntry(postId, file, model).load()
