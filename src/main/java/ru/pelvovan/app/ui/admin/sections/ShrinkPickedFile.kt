/*
 * A private suspend wrapper that returns whatever shrinkImage produces for the picked file.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.shrinkImage

private suspend fun shrinkPickedFile(picked: PickedFile): PickedFile = shrinkImage(picked)
