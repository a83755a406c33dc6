package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.MediaFileSource

/**
 * Какой файл прямо сейчас проигрывается. `source == null` — источник ещё не получен;
 * `failed == true` — получить его не удалось.
 */
data class MediaPlayback(
    val postId: String,
    val fileId: String,
    val source: MediaFileSource? = null,
    val failed: Boolean = false,
)
