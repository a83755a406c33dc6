/*
 * UI tests for AdminMoneyScreen, each on its own PoolServer, because they change payments and
 * reminders. onMoneyScreen signs in as admin, shows the screen, and waits until the reminder
 * button counts three children before running the test body. The server is stopped in finally. One
 * test sends the reminders; the other links an unmatched payment to a child and sees the count
 * fall from three to two.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.server.PoolServer

@OptIn(ExperimentalTestApi::class)
class MoneyScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /** The money screen on a stand-in server of its own (the jobs change payments and reminders). */
    private fun onMoneyScreen(block: () -> Unit) {
        val own = PoolServer.start()
        try {
            val pool = TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn("admin") } }
            rule.setContent {
                CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                    AdminMoneyScreen(AdminViewModel(pool.api)) {}
                }
            }
            // The body runs only after the board has loaded with three children to remind.
            rule.waitUntilAtLeastOneExists(hasText("Напомнить сейчас · 3"), 10_000)
            block()
        } finally {
            own.stop()
        }
    }

    @Test
    fun gridShowsTheDebtorsAndRemindsThem() = onMoneyScreen {
        rule.onNodeWithText("Морозов Артём").assertExists()
        rule.onNodeWithText("Напомнить сейчас · 3").performScrollTo().performClick()
        rule.onNodeWithText("Напомнить").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Напомнили: 3"), 10_000)
    }

    @Test
    fun unmatchedPaymentIsPutWithTheChildPicked() = onMoneyScreen {
        rule.onAllNodesWithText("Привязать к ребёнку")[0].performScrollTo().performClick()
        rule.onNodeWithText("Морозов Артём №\u00A010003").performClick()
        rule.onNodeWithText("Записать оплату").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Морозов Артём: платёж записан"), 10_000)
        rule.waitUntilAtLeastOneExists(hasText("Напомнить сейчас · 2"), 10_000)
    }
}
