/*
 * Decodes chat thumbnail bytes into a Compose ImageBitmap via decodeThumbnail.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.decodeThumbnail

internal fun decodeChatThumbnail(bytes: ByteArray): ImageBitmap? =
    decodeThumbnail(bytes, 1200)
