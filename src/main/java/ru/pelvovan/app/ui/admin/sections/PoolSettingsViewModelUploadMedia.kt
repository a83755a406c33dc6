package ru.pelvovan.app.ui.admin.sections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.MEDIA_UPLOAD_TIMEOUT_MS
import ru.pelvovan.app.data.remote.POOL_MEDIA_MIMES
import ru.pelvovan.app.data.remote.mediaIsPhoto
import ru.pelvovan.app.data.remote.mediaSizeRefusal
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.coach.PHOTO_MIMES

/** Отказ файлу с готовым сообщением. */
private class MediaRefusal(message: String) : Exception(message)

/** Загрузка фото (перед отправкой сжимается) или видео для сайта. Прочие форматы → отказ.
 *  У видео превью нет. */
internal suspend fun PoolSettingsViewModel.uploadMediaBody(picked: PickedFile, n: Int, slot: String) {
    runCatching {
        val photo = mediaIsPhoto(picked)
        // Фото перед загрузкой сжимается; видео уходит как выбрано
        val file = if (photo) withContext(Dispatchers.Default) { picked.shrunk() } else picked
        // Drops parameters and case, so "Image/JPEG; q=1" becomes "image/jpeg" before the list
        // checks.
        val mime = file.mime.substringBefore(';').trim().lowercase()
        if (photo && mime !in PHOTO_MIMES) throw MediaRefusal("Для сайта подходят фото JPEG или PNG и видео MP4 или MOV")
        // Only video types outside the list are refused here; any other non-photo type is checked
        // only against the server's answer below.
        if (!photo && mime.startsWith("video/") && mime !in POOL_MEDIA_MIMES) throw MediaRefusal("Для сайта подходят фото JPEG или PNG и видео MP4 или MOV")
        // Отказ по размеру проверяется уже на сжатом файле
        mediaSizeRefusal(file)?.let { throw MediaRefusal(it) }
        val uploaded = if (photo) api.uploadFile(file, "other") else api.uploadFile(file, "other", MEDIA_UPLOAD_TIMEOUT_MS)
        // The type the server reports wins; the local one is used only when the server sends none.
        val kind = uploaded.mime?.substringBefore(';')?.trim()?.lowercase() ?: mime
        if (kind !in POOL_MEDIA_MIMES) throw MediaRefusal("Для сайта подходят фото JPEG или PNG и видео MP4 или MOV")
        // Превью строится только для фото
        val thumb = if (kind.startsWith("image/")) withContext(Dispatchers.Default) { file.thumbnailBitmap() } else null
        Triple(uploaded.id, kind, thumb)
    }.onSuccess { (id, kind, thumb) ->
        // Превью этого файла больше не запрашивается
        if (!kind.startsWith("video/")) thumbsAsked += id
        _state.update {
            it.copy(
                uploading = false,
                uploaded = PoolUpload(n, id, slot),
                media = it.media + (id to kind),
                thumbs = if (thumb != null) it.thumbs + (id to thumb) else it.thumbs,
                // Видео превью не имеет — помечать не надо
                thumbsFailed = when {
                    kind.startsWith("video/") -> it.thumbsFailed
                    // A fresh thumbnail clears any earlier failure mark for the same id.
                    thumb != null -> it.thumbsFailed - id
                    else -> it.thumbsFailed + id
                },
            )
        }
    }.onFailure { e ->
        if (e is CancellationException) throw e
        // Отказ (размер/формат) несёт готовое сообщение; прочее — общий разбор ошибок
        val why = if (e is MediaRefusal) e.message.orEmpty() else e.userMessage()
        _state.update { it.copy(uploading = false, error = why.ifBlank { "Не загрузилось — попробуйте ещё раз" }) }
    }
}
