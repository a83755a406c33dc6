package ru.pelvovan.app.ui.coach

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls editPersonalUrl on the receiver. A receiver that is not a CoachProfileViewModel makes the
 * cast throw.
 */
internal class CoachProfilePersonalUrlReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, CoachProfileViewModel::class.java, "editPersonalUrl", "editPersonalUrl(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(value: String) {
        (this.receiver as CoachProfileViewModel).editPersonalUrl(value)
    }
}
