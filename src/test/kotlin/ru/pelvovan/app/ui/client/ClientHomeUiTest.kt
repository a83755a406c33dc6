package ru.pelvovan.app.ui.client

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.showApp
import ru.pelvovan.server.PoolServer

/** A signed-in parent gets the client's home in the program and opens its sections. */
@OptIn(ExperimentalTestApi::class)
class ClientHomeUiTest {
    @get:Rule
    val rule = createComposeRule()

    /** Taps a home tile, scrolled into the window first. */
    private fun open(title: String) {
        rule.waitUntilAtLeastOneExists(hasText(title), 10_000)
        rule.onAllNodesWithText(title).onFirst().performScrollTo().performClick()
    }

    /** Reads the seed as it is (no photo-consent answer yet), so it runs on its own server: other tests answer it. */
    @Test
    fun homeShowsWhatToDo() {
        val own = PoolServer.start()
        try {
            val pool = TestPool.newPool(base = own.baseUrl)
            runBlocking { pool.signIn("client") }
            rule.showApp(pool)
            open("Главное")
            // The photo-consent question comes first while the children have no answer yet.
            rule.waitUntilAtLeastOneExists(hasText("решу позже"), 10_000)
            rule.onAllNodesWithText("решу позже").onFirst().performClick()
            rule.waitUntilAtLeastOneExists(hasText("ВХОДЯЩИЕ"), 10_000)
            rule.waitUntilAtLeastOneExists(hasText("Загрузить справку"), 10_000)
        } finally {
            own.stop()
        }
    }

    @Test
    fun memoOpensFromTheHome() {
        val pool = TestPool.newPool()
        runBlocking { pool.signIn("client") }
        rule.showApp(pool)
        open("Памятка")
        rule.waitUntilAtLeastOneExists(hasText("Приходите заранее, чтобы спокойно переодеться."), 10_000)
    }
}
