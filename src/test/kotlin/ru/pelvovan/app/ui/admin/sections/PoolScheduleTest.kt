/*
 * Drives the pool schedule board against a PoolServer started fresh for each test. Two tests
 * render PoolScheduleScreen inside the pool's composition locals and click through it. Two call
 * PoolScheduleViewModel directly and wait for the message of each edit. One checks the plain
 * timeRows function. View models come from model, which keeps them in pool.models, so the screen
 * and the test read the same instance. start must sign in before any model loads, and stop clears
 * that store before the server goes down.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.PoolContainer
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.server.PoolServer

/** «Расписание чаши»: the board by day and lane, placing a group, removing a slot, a coach, the PDF. */
@OptIn(ExperimentalTestApi::class)
class PoolScheduleTest {
    @get:Rule
    val rule = createComposeRule()

    // The edits change the groups' slots, so each test has its own stand-in server.
    private lateinit var own: PoolServer
    /**
     * The client container pointed at own; it is also the ViewModelStoreOwner whose models store
     * holds every view model these tests create.
     */
    private lateinit var pool: PoolContainer

    @Before
    fun start() {
        // A fresh server for each test, so slot edits made by one test never show up in another.
        own = PoolServer.start()
        pool = TestPool.newPool(base = own.baseUrl)
        // The admin sign-in blocks, so every view model created later starts with a session.
        runBlocking { pool.signIn("admin") }
    }

    // The view models live in the pool's store and are cleared before their server stops.
    @After
    fun stop() {
        pool.models.clear()
        own.stop()
    }

    /**
     * Gets the view model of type T from pool.models by its class, creating it only when the store
     * has none. A second call for the same T returns the first instance, and create is not run
     * again.
     */
    private inline fun <reified T : ViewModel> model(crossinline create: () -> T) =
        ViewModelProvider.create(pool.models, viewModelFactory { initializer { create() } })[T::class]

    /**
     * Returns the schedule model only once its state reports a finished load (loaded and not
     * loading), so each test starts from the seeded board.
     */
    private fun board() = model { PoolScheduleViewModel(pool.api) }.also { it.state.await { s -> s.loaded && !s.loading } }

    /** The board reloaded after an edit that said [message]. */
    private fun PoolScheduleViewModel.after(message: String, test: (PoolScheduleState) -> Boolean) =
        state.await { it.message == message && test(it) }

    @Test
    fun boardShowsTheChosenDaysCoachAndTheCellOpensItsGroups() {
        val admin = model { AdminViewModel(pool.api) }
        rule.setContent {
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                PoolScheduleScreen(admin) {}
            }
        }
        // A lane header appearing means the board has loaded. The test then picks Tuesday and
        // scrolls the list to the coach's cell, because the cell may be off screen. Clicking it
        // must open a dialog naming the weekday and time, with a remove action.
        rule.waitUntilAtLeastOneExists(hasText("дор. 4"), 10_000)
        rule.onNodeWithText("вт").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Смирнов"))
        rule.onNodeWithText("Смирнов").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Вторник, 17:00"), 5_000)
        rule.onNodeWithText("Убрать").assertExists()
    }

    @Test
    fun groupPutInATakenLaneGoesToTheNearestFreeOneUnlessItShares() {
        val vm = board()
        // Collects (group, lane) pairs for the Monday 18:30 items as a set, so the order the
        // server returns them in does not matter.
        val monday = { s: PoolScheduleState -> s.items.filter { it.weekday == 1 && it.startTime == "18:30" }.map { it.groupId to it.lane }.toSet() }
        vm.putGroup("g2", 1, "18:30", 2)
        vm.after("Поставлено. Тренировок в календаре: 4") { monday(it) == setOf("g2" to 2) }
        vm.putGroup("g1", 1, "18:30", 2)
        // g1 asks for lane 2, which g2 already holds, so it is moved to the nearest free lane. The
        // expected pairs are {g2→2, g1→1}.
        vm.after("Дорожка 2 занята — поставили на 1. Тренировок в календаре: 4") { monday(it) == setOf("g2" to 2, "g1" to 1) }
        vm.putGroup("g1", 1, "18:30", 2, share = true)
        // With share = true, g1 joins g2 on lane 2. The set then holds three distinct pairs: g2→2,
        // g1→1 and g1→2.
        vm.after("Поставлено на дорожку 2 вместе с другой группой. Тренировок в календаре: 4") { monday(it).size == 3 }
    }

    @Test
    fun removedSlotWarnsTheGroupAndACoachIsAssignedToAGroupWithoutOne() {
        // Clears g2's coach straight in the server's table before the board loads, so the board
        // starts with a group that has no coach.
        own.pool.db.table("groups").update("g2", mapOf("coach_id" to null, "coach_name" to null))
        val vm = board()
        assertEquals(null, vm.state.value.items.first { it.groupId == "g2" }.coachLastName)
        vm.removeSlot("sl1")
        // The message reports how many people were warned about the removed slot, and sl1 must be
        // gone from the reloaded items.
        vm.after("Тренировка убрана, предупреждено 2") { s -> s.items.none { it.slotId == "sl1" } }
        vm.assignCoach("g2", "u2")
        // Assigning u2 must show on the reloaded board as the coach's last name on g2's item.
        vm.after("Тренер назначен — тренировки переписаны на него") { s -> s.items.first { it.groupId == "g2" }.coachLastName == "Смирнов" }
    }

    @Test
    fun pdfOfTheScheduleOpens() {
        val admin = model { AdminViewModel(pool.api) }
        rule.setContent {
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                PoolScheduleScreen(admin) {}
            }
        }
        rule.waitUntilAtLeastOneExists(hasText("дор. 4"), 10_000)
        rule.onNodeWithText("Выгрузить PDF").performClick()
        // The screen's view model is the one the pool's store keeps.
        val pdf = model { PoolScheduleViewModel(pool.api) }.state.await { it.pdf?.bytes != null }.pdf!!
        assertEquals("application/pdf", pdf.mime)
        val text = pdf.bytes!!.decodeToString()
        // Decoding the bytes as text is enough here, since the check only needs the %PDF header
        // and the group name to appear in them.
        assertTrue(text.startsWith("%PDF") && "Дельфины 7–9" in text)
    }

    @Test
    fun waterRowsRunIn45MinuteSlotsFrom0630To2130() {
        val rows = timeRows()
        assertEquals(20, rows.size)
        // Minutes count from midnight: 06:30 is 6·60+30 = 390.
        assertEquals(TimeRow("06:30", "07:15", 390), rows.first())
        // Twenty 45-minute rows: 390 + 19·45 = 1245, which is 20:45, and the last row ends at
        // 1290, which is 21:30.
        assertEquals(TimeRow("20:45", "21:30", 1245), rows.last())
    }
}
