package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.decodeThumbnail

/** Decode the picked cover [file] into a thumbnail. */
internal fun decodeCover(file: PickedFile) = decodeThumbnail(file.bytes, maxPx = 640)
