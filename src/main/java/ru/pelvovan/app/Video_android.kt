/*
 * Embeds a platform VideoView in Compose to stream a remote file with request headers. Playback
 * starts once the video is prepared, and errors are reported through a callback.
 */
package ru.pelvovan.app

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import ru.pelvovan.app.data.remote.MediaFileSource

@Composable
fun VideoPlayer(source: MediaFileSource, onPlaybackFailed: () -> Unit, modifier: Modifier) {
    AndroidView(
        factory = @JvmSerializableLambda { ctx ->
            VideoView(ctx).apply {
                val controller = MediaController(ctx)
                controller.setAnchorView(this)
                setMediaController(controller)
                // The headers travel with the URI request. The factory runs only once, so a later
                // change of source does not reload the view.
                setVideoURI(Uri.parse(source.url), source.headers)
                setOnPreparedListener { it.start() }
                setOnErrorListener { _, _, _ ->
                    onPlaybackFailed()
                    // Returning true marks the error as handled, so VideoView shows no default
                    // error dialog of its own.
                    true
                }
            }
        },
        modifier = modifier,
        // Останавливаем воспроизведение, когда вью уходит из композиции.
        onRelease = @JvmSerializableLambda { it.stopPlayback() }
    )
}
