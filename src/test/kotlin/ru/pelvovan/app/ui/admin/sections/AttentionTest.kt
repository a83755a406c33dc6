/*
 * Tests AttentionViewModel on its own and AdminAttentionScreen on screen. The model tests use
 * signedIn() and state.await from this package; each await blocks until its condition holds and
 * returns the state that met it. The screen test stops its server partway through, so the next
 * action fails and the screen's error text can be checked.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.server.PoolServer

@OptIn(ExperimentalTestApi::class)
class AttentionTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun callListShowsTheUnrenewedAndHandledLeavesIt() {
        val vm = AttentionViewModel(signedIn().api)
        // loaded is the state that met the condition, so it carries the call list read below.
        val loaded = vm.state.await { it.data != null }
        val first = loaded.data!!.expired.first()
        // Marking the first expired athlete as handled must remove them from the expired list and
        // set info to «Убрали из списка».
        vm.handled("expired", listOf(first.athleteId))
        val after = vm.state.await { s -> s.data!!.expired.none { it.athleteId == first.athleteId } }
        assertEquals("Убрали из списка", after.info)
    }

    @Test
    fun broadcastCountsTheFamiliesItReached() {
        val vm = AttentionViewModel(signedIn().api)
        vm.state.await { it.data != null }
        // Маша и Ваня — одна семья, Артём — другая.
        vm.broadcast(listOf("a1", "a2", "a3"), "  Завтра бассейн закрыт  ")
        assertEquals("Отправлено: 2 получателям", vm.state.await { it.info != null }.info)
    }

    @Test
    fun screenListsTheUnrenewedAndTheEmptyGoneTab() = runBlocking {
        // Its own server: the shared one's call list is what the other tests leave of it.
        val own = PoolServer.start()
        // signIn is called directly because the test body already runs inside runBlocking.
        val pool = TestPool.newPool(base = own.baseUrl).also { it.signIn("admin") }
        rule.setContent {
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                AdminAttentionScreen(AdminViewModel(pool.api)) {}
            }
        }
        // The «Написать всем · » label shows that the call list has loaded.
        rule.waitUntilAtLeastOneExists(hasText("Написать всем · ", substring = true), 10_000)
        rule.onNodeWithText("Пропали").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Никто не пропал"), 10_000)
        rule.onNodeWithText("Не продлили").performClick()
        // With the server stopped, the next click's request fails, and the screen must show its
        // «Нет связи» message.
        own.stop()
        rule.onAllNodesWithText("Обзвонили").onFirst().performClick()
        rule.waitUntilAtLeastOneExists(hasText("Нет связи", substring = true), 10_000)
    }
}
