/*
 * Signs a fresh TestPool in as the accountant and shows the whole app. It checks that the
 * «Бухгалтерия» tile opens a screen whose «Открыть кабинет» action reveals the cabinet address.
 */
package ru.pelvovan.app.ui.accountant

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.showApp

@OptIn(ExperimentalTestApi::class)
class AccountantTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun officeTileShowsTheCabinetLink() {
        val pool = TestPool.newPool().also { runBlocking { it.signIn("accountant") } }
        rule.showApp(pool)
        rule.waitUntilAtLeastOneExists(hasText("Бухгалтерия"), 10_000)
        // hasClickAction narrows the match to the clickable node carrying the text, since onNode
        // fails when more than one node matches.
        rule.onNode(hasText("Бухгалтерия") and hasClickAction()).performClick()
        rule.onNodeWithText("Открыть кабинет").assertExists().performClick()
        rule.onNodeWithText("cabinet.example/office").assertExists()
    }
}
