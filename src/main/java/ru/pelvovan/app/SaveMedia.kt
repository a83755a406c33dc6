package ru.pelvovan.app

import java.io.File

/** Итог сохранения снимка: сохранён в галерею, отдан «Поделиться» или не вышло. */
enum class SaveOutcome { Saved, Shared, Failed }

/** Альбом, куда сохраняются снимки. */
const val MEDIA_ALBUM = "Лагуна"

/**
 * Сохранить фото или видео в галерею пользователя: на компьютере это папка
 * «Изображения» (Pictures) домашнего каталога, альбом [MEDIA_ALBUM]; другие файлы — в «Загрузки».
 * Файл с тем же именем не затирается: к имени добавляется номер.
 */
fun saveMedia(bytes: ByteArray, name: String, mime: String): SaveOutcome = runCatching {
    val media = mime.startsWith("image/") || mime.startsWith("video/")
    val home = File(System.getProperty("user.home"))
    val dir = if (media) File(home, "Pictures/$MEDIA_ALBUM") else File(home, "Downloads")
    dir.mkdirs()
    val wanted = fileNameOf(name, mime)
    var file = File(dir, wanted)
    var n = 1
    while (file.exists()) file = File(dir, wanted.substringBeforeLast('.') + " (${n++})." + wanted.substringAfterLast('.', "bin"))
    file.writeBytes(bytes)
    SaveOutcome.Saved
}.getOrDefault(SaveOutcome.Failed)
