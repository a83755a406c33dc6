package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.shrinkImage

/** Shrink a freshly-picked photo (see shrinkImage). */
internal fun NewsViewModel.shrinkPickedFile(picked: PickedFile): PickedFile = shrinkImage(picked)
