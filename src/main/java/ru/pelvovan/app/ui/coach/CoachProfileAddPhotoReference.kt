/*
 * Adapts a CoachProfileViewModel into a picked-file callback that calls addPhoto; any other
 * receiver, null included, throws on the cast.
 */
package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.PickedFile

internal class CoachProfileAddPhotoReference(private val receiver: Any?) : (PickedFile) -> Unit {
    override fun invoke(file: PickedFile) {
        (this.receiver as CoachProfileViewModel).addPhoto(file)
    }
}
