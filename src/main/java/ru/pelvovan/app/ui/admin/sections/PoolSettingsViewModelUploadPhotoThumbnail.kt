package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.ImageBitmap

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.decodeThumbnail

/** Превью снимка (размер 360). См. [PoolSettingsViewModel.uploadMediaBody]. */
internal fun PickedFile.thumbnailBitmap(): ImageBitmap? = decodeThumbnail(bytes, 360)
