/*
 * Calls onSignedIn when either the shared signed-in state or the local flag reads true, and
 * otherwise does nothing.
 */
package ru.pelvovan.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun onSignedInChanged(
    onSignedIn: () -> Unit,
    signedIn: State<Boolean>,
    signedInLocal: MutableState<Boolean>,
) {
    if (readSignedIn(signedIn) || readSignedInLocal(signedInLocal)) {
        onSignedIn()
    }
}
