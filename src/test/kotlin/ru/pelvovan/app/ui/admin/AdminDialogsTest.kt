/*
 * Each test composes one admin screen, clicks through a confirm dialog, then reads the server's
 * database through own.pool.db to check what was written. The helper show signs an admin in on a
 * fresh TestPool pointed at this class's PoolServer and builds an AdminViewModel on its api. It
 * provides the pool as both LocalPool and LocalViewModelStoreOwner before composing the screen.
 * The server is stopped after each test.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.server.PoolServer
import ru.pelvovan.server.str

/** The card's restore and the inbox's first-month dialog, clicked through on a stand-in server of their own. */
@OptIn(ExperimentalTestApi::class)
class AdminDialogsTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * JUnit creates a new instance for each test, so each test starts its own server and sees none
     * of another test's changes.
     */
    private val own = PoolServer.start()

    @After
    fun stop() = own.stop()

    /**
     * Returns the view model so a test can call it directly, alongside clicks on the composed
     * screen.
     */
    private fun show(screen: @Composable (AdminViewModel) -> Unit): AdminViewModel {
        val pool = TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn("admin") } }
        val vm = AdminViewModel(pool.api)
        rule.setContent { CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) { screen(vm) } }
        return vm
    }

    @Test
    fun archivedChildIsRestoredFromTheCard() {
        // openCard is called on the model itself, so the card opens without searching the client
        // list first.
        show { AdminClientsScreen(it) {} }.openCard("a3")
        // The start-date rows arrive after the card and move the buttons below them.
        rule.waitUntilAtLeastOneExists(hasText("Начало занятий", substring = true), 10_000)
        // Both actions are scrolled into view inside the scrollable node before they are clicked;
        // a3 is archived first so that the restore button appears.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Убрать из бассейна"))
        rule.onNodeWithText("Убрать из бассейна").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Убрать"), 10_000)
        rule.onNodeWithText("Убрать").performClick()
        rule.waitUntilAtLeastOneExists(hasText("в архиве с", substring = true), 10_000)
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Вернуть из архива"))
        rule.onNodeWithText("Вернуть из архива").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Вернуть"), 10_000)
        rule.onNodeWithText("Вернуть").performClick()
        // Once the «в архиве с» label has gone, the card has reloaded after the restore; only then
        // is the database read, and archived_at must be null again.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("в архиве с", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(null, own.pool.db.table("athletes")["a3"]!!.str("archived_at"))
    }

    @Test
    fun signupApprovalIssuesTheChosenFirstMonth() {
        show { AdminCertificatesScreen(it) {} }
        rule.waitUntilAtLeastOneExists(hasText("Морозов Артём"), 10_000)
        // The wait for «Морозов Артём» ensures the inbox has loaded; the first «Принять» is
        // expected to be that signup, r1, checked as approved at the end.
        rule.onAllNodesWithText("Принять")[0].performClick()
        rule.waitUntilAtLeastOneExists(hasText("Половина", substring = true), 10_000)
        rule.onNodeWithText("Половина", substring = true).performClick()
        rule.onNodeWithText("Готово").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Первый месяц:", substring = true), 10_000)
        // The period is built from YearMonth.now(), whose toString gives the year-month form that
        // the receipt's period is compared with.
        val month = YearMonth.now().toString()
        // The !! fails the test at this line if no receipt for a3 and this month was written;
        // choosing «Половина» must store an amount of 2000.0.
        val receipt = own.pool.db.table("receipts").first { it.str("athlete_id") == "a3" && it.str("period") == month }!!
        assertEquals("2000.0", receipt["amount"].toString())
        assertEquals("approved", own.pool.db.table("requests")["r1"]!!.str("status"))
    }
}
