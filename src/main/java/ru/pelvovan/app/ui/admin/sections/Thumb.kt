package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.ImageBitmap

// A decoded thumbnail plus its byte size.
class Thumb(val bitmap: ImageBitmap?, val size: Long)
