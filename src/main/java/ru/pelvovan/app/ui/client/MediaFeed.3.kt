package ru.pelvovan.app.ui.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.pelvovan.app.data.remote.MediaPost

// Small helpers that read and write the Compose state used by the client media screen.

private fun clientMediaScreenState(state: State<ClientState>): ClientState = state.value

private fun clientMediaScreenChosenId(chosenId: MutableState<String?>): String? = chosenId.value

/**
 * Assigning a value makes Compose recompose whatever read chosenId; null is stored as is and
 * clears the choice.
 */
private fun setClientMediaScreenChosenId(chosenId: MutableState<String?>, s: String?) {
    chosenId.value = s
}

private fun clientMediaScreenHiding(hiding: MutableState<MediaPost?>): MediaPost? = hiding.value

/**
 * Likewise, null clears the hidden post.
 */
private fun setClientMediaScreenHiding(hiding: MutableState<MediaPost?>, post: MediaPost?) {
    hiding.value = post
}
