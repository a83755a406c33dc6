package ru.pelvovan.app.ui.client

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.shrinkImage

/** Уменьшает изображение (выполняется вне главного потока). */
private fun shrinkPickedFile(file: PickedFile): PickedFile = shrinkImage(file)
