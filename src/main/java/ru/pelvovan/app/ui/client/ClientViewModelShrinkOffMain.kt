/*
 * Runs shrinkImage on a picked file on Dispatchers.Default, so a coroutine can await the smaller
 * file without blocking its own thread.
 */
package ru.pelvovan.app.ui.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.shrinkImage

/** Уменьшает изображение (выполняется вне главного потока). */
private fun shrinkPickedFile(file: PickedFile): PickedFile = shrinkImage(file)

internal suspend fun shrinkOffMain(file: PickedFile): PickedFile = withContext(Dispatchers.Default) { shrinkPickedFile(file) }
