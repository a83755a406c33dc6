package ru.pelvovan.app.ui.coach

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.pelvovan.app.PickedFile

/**
 * Passes the picked file to addPhoto on the receiver. Any receiver that is not a
 * CoachProfileViewModel makes the cast throw.
 */
internal class CoachProfileAddPhotoReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, CoachProfileViewModel::class.java, "addPhoto", "addPhoto(Lru/pelvovan/app/PickedFile;)V", 0), (PickedFile) -> Unit {
    override fun invoke(file: PickedFile) {
        (this.receiver as CoachProfileViewModel).addPhoto(file)
    }
}
