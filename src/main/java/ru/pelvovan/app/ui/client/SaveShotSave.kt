package ru.pelvovan.app.ui.client

/**
 * The file name is built from fileId and mime; the platform save result is passed through.
 */
internal fun saveShotSave(
    bytes: ByteArray, fileId: String, mime: String,
): ru.pelvovan.app.SaveOutcome = ru.pelvovan.app.saveMedia(
    bytes, mediaFileName(fileId, mime), mime,
)

/** Имя файла в галерее: id и расширение по mime, например «f9.jpg». */
internal fun mediaFileName(fileId: String, mime: String): String =
    fileId + "." + when (mime) {
        "image/png" -> "png"
        "video/mp4" -> "mp4"
        "video/quicktime" -> "mov"
        else -> if (mime.startsWith("video/")) "mp4" else "jpg"
    }
