package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.shrinkImage

/** Shrink the picked cover image. */
internal fun shrinkCover(picked: PickedFile) = shrinkImage(picked)
