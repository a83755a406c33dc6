package ru.pelvovan.app.ui.client

/**
 * The file name is built from fileId and mime; the platform save result is passed through.
 */
internal fun saveShotSave(
    bytes: ByteArray, fileId: String, mime: String,
): ru.pelvovan.app.SaveOutcome = ru.pelvovan.app.saveMedia(
    bytes, mediaFileName(fileId, mime), mime,
)
