/*
 * One-argument callback that passes each media post it receives, together with the captured state
 * holder, to setRevoking.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.MediaPost

internal class RevokingAction(private val state: MutableState<MediaPost?>) : (MediaPost) -> Unit {
    override fun invoke(it: MediaPost) {
        setRevoking(state, it)
    }
}
