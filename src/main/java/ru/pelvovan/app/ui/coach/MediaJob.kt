package ru.pelvovan.app.ui.coach

/** Одна доставка из очереди: пачка файлов и сопроводительный текст.
 * [target] — куда уходит (см. [MediaTarget]). */
data class MediaJob(
    val target: MediaTarget,
    val items: List<MediaJobItem>,
    val text: String?,
    val state: MediaJobState = MediaJobState.Sending,
    val error: String? = null,
) {
    /** Ключ задания по его цели. */
    val key get() = target.jobKey
}
