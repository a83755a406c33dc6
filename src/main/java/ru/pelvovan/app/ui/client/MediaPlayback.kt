package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.MediaFileSource

/**
 * Какой файл прямо сейчас проигрывается. `source == null` — источник ещё не получен;
 * `failed == true` — получить его не удалось.
 */
internal data class MediaPlayback(
    val postId: String,
    val fileId: String,
    val source: MediaFileSource? = null,
    val failed: Boolean = false,
)
