package ru.pelvovan.app

import java.io.File

// Desktop stand-in for saving a photo or video to the gallery: the user's Pictures folder.

/** How saving went: into the gallery, handed to another program, or not at all. */
enum class SaveOutcome { Saved, Shared, Failed }

/** Writes the file into ~/Pictures/Лагуна. */
fun saveMedia(bytes: ByteArray, name: String, @Suppress("UNUSED_PARAMETER") mime: String): SaveOutcome = runCatching {
    val dir = File(System.getProperty("user.home"), "Pictures/Лагуна").apply { mkdirs() }
    File(dir, name).writeBytes(bytes)
    SaveOutcome.Saved
}.getOrDefault(SaveOutcome.Failed)
