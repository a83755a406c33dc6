/*
 * Checks under Robolectric that VideoPlayer builds an Android VideoView whose URI and request
 * headers come from the MediaFileSource it is given. The composition gets the application as
 * LocalContext and a bare FrameLayout as LocalView, and the test expects the player's VideoView to
 * be that host's first child. VideoView keeps the URI and headers in private fields, so they are
 * read by reflection.
 */
package ru.pelvovan.app

import android.net.Uri
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.pelvovan.app.data.remote.MediaFileSource

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class VideoRobolectricTest {
    @Test
    fun playerBuildsItsVideoViewWithTheSourcesUrlAndHeaders() = runComposeUiTest {
        val app = RuntimeEnvironment.getApplication()
        val host = FrameLayout(app)
        val source = MediaFileSource("http://127.0.0.1/api/v1/media/p1/files/f1", mapOf("Authorization" to "Bearer t"), "video/mp4")
        setContent {
            CompositionLocalProvider(LocalContext provides app, LocalView provides host) {
                VideoPlayer(source, {}, Modifier)
            }
        }
        // waitForIdle lets the composition and its effects finish before the host's children are
        // read.
        waitForIdle()
        val video = host.getChildAt(0) as VideoView
        // mUri and mHeaders are private fields of the framework VideoView, so these checks depend
        // on those field names staying the same.
        assertEquals(Uri.parse(source.url), VideoView::class.java.getDeclaredField("mUri").apply { isAccessible = true }.get(video))
        assertEquals(source.headers, VideoView::class.java.getDeclaredField("mHeaders").apply { isAccessible = true }.get(video))
    }
}
