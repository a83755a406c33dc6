/*
 * Exercises the desktop versions of the platform functions without an Android host. It covers
 * Skia-based image shrinking and decoding, saving media under the user's home folder, the file
 * viewer's open action, system back through a navigation event dispatcher, the video player
 * composable, and push-token removal. Tests that talk to the server build a fresh container with
 * TestPool.newPool and sign a role in. UI tests share one Compose rule. Shared state is touched in
 * two places: user.home is swapped and restored, and a row is added to the shared server's devices
 * table.
 */
package ru.pelvovan.app

import androidx.compose.ui.Modifier
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigationevent.DirectNavigationEventInput
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventDispatcherOwner
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Surface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.MediaFileSource
import ru.pelvovan.app.push.removePushToken
import ru.pelvovan.app.ui.auth.AuthViewModel
import ru.pelvovan.server.obj

/** The platform functions as the desktop program has them (no Android host, no display). */
@OptIn(ExperimentalTestApi::class)
class PlatformDesktopTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun aPickedPhotoIsShrunkToJpegAndUploaded() = runBlocking {
        // A blank 3000×2000 raster encoded as PNG gives an image wider than the shrink limit, so
        // shrinking has to scale it.
        val png = Surface.makeRasterN32Premul(3000, 2000).makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes
        val file = Files.createTempDirectory("pick").resolve("бассейн.png").toFile().apply { writeBytes(png) }
        val picked = pickedFileOf(file)
        assertEquals("image/png", picked.mime)
        val shrunk = shrinkImage(picked)
        assertEquals("бассейн.jpg" to "image/jpeg", shrunk.name to shrunk.mime)
        // The decoded width is 1920 after shrinking, so 3000 px came down to 1920. Only the width
        // is asserted.
        assertEquals(1920, decodeImage(shrunk.bytes)!!.width)
        // decodeThumbnail decodes to the requested width, 320 here.
        assertEquals(320, decodeThumbnail(shrunk.bytes, 320)!!.width)
        // A document passes untouched.
        val pdf = PickedFile("справка.pdf", "application/pdf", "%PDF".toByteArray())
        // Identity comparison: a non-image must come back as the very same object.
        assertTrue(shrinkImage(pdf) === pdf)

        val pool = TestPool.newPool().apply { signIn("client") }
        val uploaded = pool.api.uploadFile(shrunk, "other")
        // fileBytes returns a pair whose first element is the downloaded content, compared byte by
        // byte with what was uploaded.
        assertEquals(shrunk.bytes.toList(), pool.api.fileBytes(uploaded.id).first.toList())
    }

    @Test
    fun aSavedPhotoGoesToThePicturesAlbumWithoutOverwriting() {
        val home = System.getProperty("user.home")
        val temp = Files.createTempDirectory("home").toFile()
        // Saving resolves its folders from user.home, so pointing it at a temp directory keeps the
        // test's files out of the real home. The finally block restores it for later tests in this
        // JVM.
        System.setProperty("user.home", temp.path)
        try {
            assertEquals(SaveOutcome.Saved, saveMedia(byteArrayOf(1), "shot.jpg", "image/jpeg"))
            assertEquals(SaveOutcome.Saved, saveMedia(byteArrayOf(2), "shot.jpg", "image/jpeg"))
            assertEquals(SaveOutcome.Saved, saveMedia(byteArrayOf(3), "ведомость", "application/pdf"))
            // The second save of the same name lands as "shot (1).jpg" instead of overwriting, and
            // images go under Pictures/Лагуна.
            assertEquals(listOf(1, 2), listOf("shot.jpg", "shot (1).jpg").map { File(temp, "Pictures/Лагуна/$it").readBytes().single().toInt() })
            // A name without an extension gets one from the MIME type, and documents go to
            // Downloads, not Pictures.
            assertEquals(3, File(temp, "Downloads/ведомость.pdf").readBytes().single().toInt())
        } finally {
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun withoutADesktopADocumentCannotBeOpenedAndTheViewerSaysSo() {
        rule.setContent { FileViewer(ViewedFile("f1", "Справка", bytes = "%PDF".toByteArray(), mime = "application/pdf"), {}) }
        rule.onNodeWithText("Открыть на телефоне").performClick()
        // substring match, because the failure message may carry more text after this phrase.
        rule.onNodeWithText("Открыть не удалось", substring = true).assertExists()
    }

    @Test
    fun systemBackClosesTheOpenScreen() {
        val pool = TestPool.newPool().apply { runBlocking { signIn("editor") } }
        // The window's back (Esc) as the platform hands it to the dispatcher.
        val back = DirectNavigationEventInput()
        val owner = object : NavigationEventDispatcherOwner {
            // The input must be added to the dispatcher so that backCompleted reaches the back
            // handlers PoolApp registers through this owner.
            override val navigationEventDispatcher = NavigationEventDispatcher().apply { addInput(back) }
        }
        rule.setContent {
            CompositionLocalProvider(LocalNavigationEventDispatcherOwner provides owner) {
                // The container also serves as the ViewModelStoreOwner, so screen view models are
                // kept in it.
                CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) { PoolApp() }
            }
        }
        rule.waitUntilAtLeastOneExists(hasText("Профиль"), 10_000)
        rule.onNodeWithText("Профиль").performScrollTo().performClick()
        // The home's "Техподдержка" text vanishing shows that the profile screen replaced the
        // home. Back should bring it again.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Техподдержка").fetchSemanticsNodes().isEmpty() }
        // Sent inside runOnIdle so that the profile screen's back handling is composed before the
        // event arrives.
        rule.runOnIdle { back.backCompleted() }
        rule.waitUntilAtLeastOneExists(hasText("Техподдержка"), 10_000)
    }

    @Test
    fun theDesktopPlayerIsThePlainStandIn() {
        // The test only needs composition to settle without throwing. The header map is empty and
        // the URL is never fetched by the assertions.
        rule.setContent { VideoPlayer(MediaFileSource("http://127.0.0.1/v.mp4", emptyMap(), "video/mp4"), {}, Modifier) }
        rule.waitForIdle()
    }

    @Test
    fun withFirebaseOffNoPushTokenIsSentOrRemoved() = runBlocking {
        val pool = TestPool.newPool()
        val devices = TestPool.server.pool.db.table("devices")
        // Seeded straight into the shared server's table, so a send or removal for that user would
        // show up in the rows read below.
        devices.add(obj("token" to "old-phone", "user_id" to "u7"))
        val vm = AuthViewModel(pool.api, pool.session)
        vm.onPhone(TestPool.logins.getValue("editor").first)
        vm.onPassword(TestPool.logins.getValue("editor").second)
        var done = false
        vm.login { done = true }
        // login reports success only through its callback, so the test polls every 20 ms.
        while (!done) delay(20)
        removePushToken(pool.api)
        // Only the seeded token remains after login and removePushToken, so neither step added or
        // deleted a row. Row values print as JSON, hence contains and the quote trimming.
        assertEquals(listOf("old-phone"), devices.find { it["user_id"].toString().contains("u7") }.map { it["token"].toString().trim('"') })
    }
}
