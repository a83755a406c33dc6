package ru.pelvovan.app.ui.client

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.decodeThumbnail

/** Decodes fetched event cover bytes into a thumbnail bitmap. */
internal fun decodeEventCover(bytes: ByteArray): ImageBitmap? =
    decodeThumbnail(bytes, 960)
