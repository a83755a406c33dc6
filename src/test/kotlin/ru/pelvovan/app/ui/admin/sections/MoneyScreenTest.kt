package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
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

    /** The grid as the admin opens it: everyone owes this month, and the unpaid are reminded (on a server of its own). */
    @Test
    fun gridShowsTheDebtorsAndRemindsThem() {
        val own = PoolServer.start()
        try {
            val pool = TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn("admin") } }
            rule.setContent {
                CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                    AdminMoneyScreen(AdminViewModel(pool.api)) {}
                }
            }
            rule.waitUntilAtLeastOneExists(hasText("Напомнить сейчас · 3"), 10_000)
            rule.onNodeWithText("Морозов Артём").assertExists()
            rule.onNodeWithText("Напомнить сейчас · 3").performScrollTo().performClick()
            rule.onNodeWithText("Напомнить").performClick()
            rule.waitUntilAtLeastOneExists(hasText("Напомнили: 3"), 10_000)
        } finally {
            own.stop()
        }
    }
}
