package ru.pelvovan.app.ui.coach

import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.PickedFile

/** Выбранный для отправки файл; [thumb] — эскиз фото, пока не построен — null. */
data class MediaPick(val file: PickedFile, val video: Boolean, val thumb: ImageBitmap?)
