/*
 * Runs the Android side of the platform code under Robolectric, with the program's App as the
 * application, and checks each outcome through the Intent it starts. The update test points the
 * API at the shared test server through a system property and signs a client in. It then shows
 * UpdatePrompt inside LocalPool and follows the prompt from the offer, through the download, to
 * the installer intent. The second test calls openUrl, openFile and shareText directly, reads the
 * started intents in the same order, and checks the cached file's contents.
 */
package ru.pelvovan.app

import android.content.Intent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.pelvovan.app.TestPool.signIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class AndroidHostRobolectricTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Robolectric's nextStartedActivity takes the oldest queued intent off the shadow
     * application's queue. Each call therefore uses up one intent, and calls must follow the order
     * in which the actions started them.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun aNewerReleaseIsOfferedDownloadedAndHandedToTheInstaller() = runComposeUiTest {
        // This is set before the container is used for sign-in, so its API calls reach the shared
        // test server.
        System.setProperty(API_BASE_PROPERTY, TestPool.server.baseUrl)
        runBlocking { app.container.signIn("client") }
        setContent { CompositionLocalProvider(LocalPool provides app.container) { UpdatePrompt() } }
        // The offer and later the download arrive asynchronously, so each step waits up to 10 s
        // for its text instead of asserting at once.
        waitUntilAtLeastOneExists(hasText("Доступна версия 0.21.0"), 10_000)
        onNodeWithText("Обновить").performClick()
        waitUntilAtLeastOneExists(hasText("Подтвердите установку"), 10_000)
        val install = started()
        assertEquals("application/vnd.android.package-archive", install.type)
        val apk = File(app.cacheDir, "updates/pool-0.21.0.apk")
        // The installer gets a content URI from the package's ".files" authority that maps to the
        // cached file under updates/, not a file path.
        assertEquals("content://${app.packageName}.files/cache/updates/pool-0.21.0.apk", install.data.toString())
        assertEquals("stand-in build 0.21.0", apk.readText())
    }

    @Test
    fun linksFilesAndSharedTextGoToThePhonesHandlers() {
        openUrl("tel:+79000000000")
        started().let { assertEquals(Intent.ACTION_VIEW to "tel:+79000000000", it.action to it.dataString) }

        // openFile writes the bytes under cache/files and adds the extension from the MIME type,
        // so "Справка" with application/pdf becomes Справка.pdf. It returns true once a viewer
        // intent is started.
        assertTrue(openFile("%PDF-1.4".toByteArray(), "Справка", "application/pdf"))
        started().let { assertEquals("application/pdf" to "content://${app.packageName}.files/cache/files/Справка.pdf", it.type to it.data.toString()) }
        assertEquals("%PDF-1.4", File(app.cacheDir, "files/Справка.pdf").readText())

        assertTrue(shareText("https://pool.example/join/abc"))
        // The started intent carries the ACTION_SEND intent inside EXTRA_INTENT, so the shared
        // text is read from that inner intent.
        val shared = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "https://pool.example/join/abc", shared.action to shared.getStringExtra(Intent.EXTRA_TEXT))
    }
}
