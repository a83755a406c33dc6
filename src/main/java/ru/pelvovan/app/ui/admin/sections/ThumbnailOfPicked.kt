/*
 * Does the same as loadThumbnail but takes a PickedFile and forwards only its bytes to
 * decodeThumbnail, with 360.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.ImageBitmap

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.decodeThumbnail

private suspend fun thumbnailOfPicked(file: PickedFile): ImageBitmap? = decodeThumbnail(file.bytes, 360)
