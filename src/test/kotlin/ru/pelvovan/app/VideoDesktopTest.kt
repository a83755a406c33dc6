package ru.pelvovan.app

import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.data.remote.MediaFileSource

class VideoDesktopTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun desktopPlayerIsThePlainStandIn() {
        rule.setContent { VideoPlayer(MediaFileSource("http://x/v.mp4", emptyMap(), "video/mp4"), {}, Modifier) }
        rule.waitForIdle()
    }
}
