/*
 * Remembers that a sign-in happened; on a later sign-out it clears the local signed-in flag and
 * the container's models.
 */
package ru.pelvovan.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun updateSignedInState(
    container: PoolContainer,
    signedIn: State<Boolean>,
    everSignedIn: MutableState<Boolean>,
    signedInLocal: MutableState<Boolean>,
) {
    if (readSignedIn(signedIn)) {
        writeEverSignedIn(everSignedIn, true)
    } else if (readEverSignedIn(everSignedIn)) {
        writeSignedInLocal(signedInLocal, false)
        container.models.clear()
    }
}
