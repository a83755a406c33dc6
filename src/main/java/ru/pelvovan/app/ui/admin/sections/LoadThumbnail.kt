/*
 * Passes raw bytes to decodeThumbnail with a fixed 360, returning a nullable ImageBitmap.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.decodeThumbnail

private suspend fun loadThumbnail(bytes: ByteArray): ImageBitmap? = decodeThumbnail(bytes, 360)
