package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.decodeThumbnail

/** Decode the just-picked file into a small preview thumbnail. */
internal fun NewsViewModel.decodePickedThumb(file: PickedFile): ImageBitmap? = decodeThumbnail(file.bytes, 320)
