package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.decodeThumbnail

/** Decode raw cover [bytes] into a thumbnail. */
internal fun decodeCoverBytes(bytes: ByteArray) = decodeThumbnail(bytes, maxPx = 640)
