/*
 * Shows a client the media posts of one athlete at a time, lets them switch athletes and asks for
 * confirmation before hiding a post. Data flows one way: the view model's state is collected here,
 * and user actions are sent back as view model calls. The first effect loads the athletes, the
 * second picks a default athlete from them, and the third loads the feed whenever the chosen id
 * changes. The two private helpers pass a post id and file id on to saveShot.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.MediaPost

@Composable
fun ClientMediaScreen(viewModel: ClientViewModel, dark: Boolean, lang: Lang) {
    val s = Strings(lang)
    val state by viewModel.state.collectAsState()

    // Local screen state: the athlete being browsed and the shot pending hiding.
    var chosenId by remember { mutableStateOf("") }
    var hiding by remember { mutableStateOf<MediaPost?>(null) }

    // Keyed on Unit, so the athletes load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadAthletes()
    }
    // Default to the first athlete (or the linked one) once they load.
    LaunchedEffect(state.athletes, state.linkedId) {
        // An empty chosenId means nothing is chosen yet, so a later athlete list refresh never
        // overrides the user's pick. Example: with linkedId "b" and athletes [a, b], "b" is
        // chosen; with linkedId "z", which is not in the list, "a" is chosen.
        if (chosenId.isEmpty() && state.athletes.isNotEmpty()) {
            chosenId = state.linkedId?.takeIf { id -> state.athletes.any { it.id == id } }
                ?: state.athletes.first().id
        }
    }
    // Reruns on every selection change and is skipped while the id is empty, so no feed is
    // requested for a blank athlete.
    LaunchedEffect(chosenId) {
        if (chosenId.isNotEmpty()) viewModel.loadFeed(chosenId)
    }

    // Both buttons clear hiding first, so the dialog closes before or without calling hideShot.
    hiding?.let { post ->
        AlertDialog(
            onDismissRequest = { hiding = null },
            title = { Text(s.clientHideConfirmText) },
            confirmButton = {
                TextButton(onClick = {
                    hiding = null
                    viewModel.hideShot(post)
                }) { Text(s.clientHideConfirm, color = Poolsdk) }
            },
            dismissButton = { TextButton(onClick = { hiding = null }) { Text(s.actionCancel) } },
            containerColor = surfaceColor,
        )
    }

    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = poolScreenPadding, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The athlete selector is the first list item, so it scrolls away with the posts.
            item {
                Column(
                    modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 4.dp),
                ) {
                    PoolSegment(
                        options = state.athletes,
                        selected = state.athletes.firstOrNull { it.id == chosenId },
                        label = { it.firstName },
                        onSelect = { chosenId = it.id },
                    )
                }
            }
            when {
                // Branch order matters: the progress bar appears only while loading with no posts
                // yet, so a refresh keeps the old posts visible instead of flashing the empty
                // state.
                state.busy && state.posts.isEmpty() -> item { PoolProgressBar(modifier = Modifier.padding(8.dp)) }
                // When not busy and no posts exist, the empty state shows; otherwise rows are
                // keyed by post id, so each row keeps its own state when the list changes.
                state.posts.isEmpty() -> item { PoolEmptyState(s.mediaEmpty, s.mediaEmptyHint) }
                else -> items(items = state.posts, key = { it.id }) { post ->
                    MediaPostRow(
                        post = post,
                        thumbs = state.mediaThumbs,
                        hiding = post.id in state.mediaHiding,
                        onOpenFile = { file -> viewModel.openShot(post, file) },
                        onPlay = { file -> viewModel.playVideo(post, file) },
                        onHide = { hiding = post },
                    )
                }
            }
        }
    }
}

/** Saves the file of the current playback. */
private fun clientMediaSave(viewModel: ClientViewModel, playback: MediaPlayback) {
    // The post and file ids are taken from the playback itself, not from any list selection.
    viewModel.saveShot(playback.postId, playback.fileId)
}

/** Saves a viewed file of the given post. */
private fun clientMediaSaveFile(viewModel: ClientViewModel, postId: String, file: ViewedFile) {
    viewModel.saveShot(postId, file.id)
}
