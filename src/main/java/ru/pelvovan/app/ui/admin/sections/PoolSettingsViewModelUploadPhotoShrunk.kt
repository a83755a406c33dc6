package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.shrinkImage

/** Сжатие снимка для загрузки. См. [PoolSettingsViewModel.uploadMediaBody]. */
internal fun PickedFile.shrunk(): PickedFile = shrinkImage(this)
