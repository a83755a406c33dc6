package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.data.remote.MediaPost

// The client's media feed for the chosen athlete, with the hide-shot dialog,
// the video dialog and the file viewer shown on top of it.
@Composable
fun ClientMediaScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED.
    val state = viewModel.state.collectAsStateWithLifecycle()

    // System back leaves the screen through onBack.
    PoolBackHandler(onBack = onBack)

    // The athlete whose feed is shown, seeded from the current selection and
    // kept locally.
    val chosenId = rememberSaveable { mutableStateOf(state.value.selected?.id) }

    // Falls back to the selected athlete, then to the first one.
    val athlete = state.value.athletes.firstOrNull { it.id == chosenId.value }
        ?: state.value.selected
        ?: state.value.athletes.firstOrNull()

    // Athlete is null only when no athlete matches the chosen id, nothing is selected and the
    // athlete list is empty.
    val shots = shotsFor(state.value.media, athlete)

    // The shot awaiting a hide confirmation.
    val hiding = remember { mutableStateOf<MediaPost?>(null) }

    // The whole feed pulls to refresh as one list.
    PoolRefreshBox(
        loading = state.value.mediaLoading,
        onRefresh = viewModel::loadMedia,
    ) {
        LazyColumn(androidx.compose.ui.Modifier.fillMaxWidth()) {
            buildFeed(shots, onBack, state, athlete, chosenId, viewModel, hiding, this)
        }
    }

    // The dialog stays up while a post is pending, and dismissing it clears the pending post.
    hidingPost(hiding)?.let { post ->
        HideShotDialog(
            post = post,
            onConfirm = remember(viewModel, post) { { confirmHide(viewModel, post, hiding) } },
            onDismiss = remember { { setHiding(hiding, null) } },
        )
    }

    // A video being played opens in the video dialog.
    state.value.playing?.let { playback ->
        // The post and file are looked up in the current media list by id.
        val playingPost = state.value.media.firstOrNull { it.id == playback.postId }
        // This is null when the post is no longer in the media list or has no file with that id.
        val playingFile = playingPost?.files?.firstOrNull { it.id == playback.fileId }
        val saving = state.value.mediaSaving
        MediaVideoDialog(
            playing = playback,
            saving = saving,
            onSave = remember(viewModel, playback) { { playbackAction(viewModel, playback) } },
            onFailed = remember(viewModel) { viewModel::videoFailed },
            onOpenExternal = if (playingPost != null && playingFile != null) {
                // The lambda is keyed on the post and file, so it is rebuilt only when either
                // changes. When either lookup fails, the dialog gets no external-open action.
                remember(viewModel, playingPost, playingFile) { { viewModel.openVideoExternally(playingPost, playingFile) } }
            } else null,
            onClose = remember(viewModel) { viewModel::stopVideo },
        )
    }

    state.value.viewing?.let { file ->
        // Opening the post is offered only when the viewed file has a post id.
        val postId = state.value.viewingPostId
        // A null post id leaves the viewer with no open-post action.
        FileViewer(
            file = file,
            onClose = remember(viewModel) { viewModel::closeFile },
            onOpenPost = postId?.let { id -> remember(viewModel, id, file) { { openFile(viewModel, id, file) } } },
            saving = state.value.mediaSaving,
        )
    }
}
