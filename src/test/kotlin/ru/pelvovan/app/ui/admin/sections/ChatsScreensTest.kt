/*
 * UI tests for admin screens driven by AdminViewModel: family search in questions, staff
 * notifications, the hall of titles and event rosters. Each test hosts one screen through show and
 * then waits on visible text with waitFor, because the data comes from the server asynchronously.
 * Tests that seed or change server data start their own PoolServer, sign in as admin against its
 * base URL, and stop the server in finally so a failed check still shuts it down. The first test
 * only reads from the usual signed-in pool.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.PoolContainer
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.server.PoolServer
import ru.pelvovan.server.notify
import ru.pelvovan.server.obj

/** The admin's chats, notifications and hall screens, shown as AdminSectionScreen shows them. */
@OptIn(ExperimentalTestApi::class)
class ChatsScreensTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Provides the pool both as LocalPool and as the view-model store owner; remember keeps one
     * AdminViewModel across recompositions instead of building a new one each time.
     */
    private fun show(pool: PoolContainer, screen: @Composable (AdminViewModel) -> Unit) = rule.setContent {
        CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
            screen(remember { AdminViewModel(pool.api) })
        }
    }

    /**
     * Waits up to 10 seconds for any node whose text contains the phrase, ignoring case.
     */
    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true, ignoreCase = true), 10_000)

    @Test
    fun familyFoundBySurnameIsListedAsNotWrittenAndOpens() {
        // Typing a surname should list a family that has not written yet, and opening it should
        // show the screen offering the support option.
        show(signedIn()) { AdminQuestionsScreen(it, {}) }
        rule.onNodeWithText("Найти семью").performTextInput("Морозов")
        waitFor("Ещё не писали")
        rule.onNodeWithText("Морозов Сергей").performClick()
        waitFor("В техподдержку")
    }

    @Test
    fun notificationOpensTheAthleteCardInPlaceOfTheFeed() {
        val own = PoolServer.start()
        try {
            // The notification for u3 is seeded straight on the server before the screen loads;
            // its data names athlete a1, which the card button opens.
            own.pool.notify("u3", "info", "Анкета переименована", "", mapOf("type" to "anketa_renamed", "athleteId" to "a1"))
            show(TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn("admin") } }) { StaffNotificationsScreen(it, {}) }
            waitFor("Карточка ребёнка")
            rule.onNodeWithText("Карточка ребёнка").performClick()
            // The feed text has to vanish when the card takes its place; the child's name then
            // appears.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Анкета переименована").fetchSemanticsNodes().isEmpty() }
            waitFor("Маша")
        } finally {
            own.stop()
        }
    }

    @Test
    fun hallAwardsACandidateAndRemovesTheTitle() {
        val own = PoolServer.start()
        try {
            // A nomination is inserted directly into the database, so the board has one to award.
            own.pool.db.table("nominations").add(obj("id" to "fast", "code" to "fast", "title" to "Самый быстрый"))
            show(TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn("admin") } }) { AdminHallScreen(it, {}) }
            // The first nomination's candidates come with the board.
            waitFor("Присудить")
            // Awards the first candidate listed; the remove button then appears, and after
            // removing, no such button is left.
            rule.onAllNodesWithText("Присудить").onFirst().performClick()
            waitFor("Снять")
            rule.onNodeWithText("Снять").performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Снять").fetchSemanticsNodes().isEmpty() }
        } finally {
            own.stop()
        }
    }

    @Test
    fun eventRosterSignsAChildUpAndMarksThePayment() {
        val own = PoolServer.start()
        try {
            show(TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn("admin") } }) { AdminEventsScreen(it, {}) }
            waitFor("Новогодние старты")
            rule.onNodeWithText("Новогодние старты").performClick()
            waitFor("Пока никто не записан")
            rule.onNodeWithText("Записать").performClick()
            waitFor("Артём")
            rule.onNodeWithText("Артём", substring = true).performClick()
            // onLast picks the later of the matching buttons, the one pressed after the child is
            // chosen.
            rule.onAllNodesWithText("Записать").onLast().performClick()
            waitFor("Оплачено")
            // Marking the payment turns the button into one that removes the payment.
            rule.onNodeWithText("Оплачено").performClick()
            waitFor("Снять оплату")
        } finally {
            own.stop()
        }
    }
}
