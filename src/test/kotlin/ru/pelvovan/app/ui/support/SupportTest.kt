/*
 * Tests the support role on the shared TestPool server, once through the rendered app and once by
 * calling SupportViewModel and waiting on its state, with db confirming what the server stored.
 */
package ru.pelvovan.app.ui.support

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.showApp
import ru.pelvovan.server.str

@OptIn(ExperimentalTestApi::class)
class SupportTest {
    @get:Rule
    val rule = createComposeRule()

    private val db get() = TestPool.server.pool.db

    /**
     * Each call gives a new client signed in as support.
     */
    private fun support() = TestPool.newPool().also { runBlocking { it.signIn("support") } }

    @Test
    fun queueOpensAThread() {
        rule.showApp(support())
        rule.waitUntilAtLeastOneExists(hasText("Техподдержка"), 10_000)
        // Only the clickable node with this text is the tile to open.
        rule.onNode(hasText("Техподдержка") and hasClickAction()).performClick()
        rule.waitUntilAtLeastOneExists(hasText("Анна Иванова"), 10_000)
        rule.onNodeWithText("Анна Иванова").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Не приходит квитанция за декабрь."), 10_000)
    }

    /** Waiting list, a reply with a file, a status, forwarding and writing first, through the queue's view model. */
    @Test
    fun threadIsAnsweredWithAFileSetForwardedAndWrittenFirst() = runBlocking {
        val vm = SupportViewModel(support().api)
        // Waits for the first state that passes the test; on timeout the error carries the last
        // state, so a failure shows what the screen held.
        suspend fun until(test: (SupportState) -> Boolean) =
            withTimeoutOrNull(10_000) { vm.state.first(test) } ?: error("${vm.state.value}")
        // Once the queue has loaded, picks the thread of client u1.
        val thread = until { !it.loading && it.threads.isNotEmpty() }.threads.first { it.clientId == "u1" }
        vm.loadWaiting()
        vm.openThread(thread)
        until { !it.threadLoading }
        vm.reply("Квитанция во вложении", listOf(PickedFile("kv.txt", "text/plain", "квитанция".toByteArray())))
        // The reply appears in compose with its body and with an attachment id from the upload.
        until { s -> s.compose.any { it.body == "Квитанция во вложении" && it.attachmentId != null } }
        vm.setStatus("work")
        until { it.threadStatus?.status == "work" }
        vm.forward()
        until { it.message?.startsWith("Передано") == true }
        // Forwarding is expected to leave u1's thread marked done on the server.
        assertEquals("done", db.table("support_threads")["u1"]!!.str("status"))
        vm.loadRecipients()
        until { it.recipients != null }
        vm.write("user", "u8", "Здравствуйте! Ваш пароль выдан бассейном — смените его.")
        until { it.writeDone }
        // Writing first is expected to store a message in u8's thread.
        assertTrue(db.table("messages").find { it.str("client_id") == "u8" && it.str("body")!!.startsWith("Здравствуйте") }.isNotEmpty())
    }
}
