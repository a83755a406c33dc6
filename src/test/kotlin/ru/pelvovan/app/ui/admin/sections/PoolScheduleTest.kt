package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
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
class PoolScheduleTest {
    @get:Rule
    val rule = createComposeRule()

    // The edits change the groups' slots, so each test has its own stand-in server.
    private lateinit var own: PoolServer
    private lateinit var pool: PoolContainer

    @Before
    fun start() {
        own = PoolServer.start()
        pool = TestPool.newPool(base = own.baseUrl)
        runBlocking { pool.signIn("admin") }
    }

    @After
    fun stop() = own.stop()

    private fun board() = PoolScheduleViewModel(pool.api).also { it.state.await { s -> s.loaded && !s.loading } }

    private fun PoolScheduleViewModel.after(message: String) =
        state.await { it.message == message && !it.loading }

    @Test
    fun boardShowsTheChosenDaysCoachAndTheCellOpensItsGroups() {
        val admin = AdminViewModel(pool.api)
        rule.setContent {
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                PoolScheduleScreen(admin) {}
            }
        }
        rule.waitUntilAtLeastOneExists(hasText("дор. 4"), 10_000)
        rule.onNodeWithText("вт").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Смирнов"))
        rule.onNodeWithText("Смирнов").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Вторник, 17:00"), 5_000)
        rule.onNodeWithText("Дельфины 7–9").assertExists()
    }

    @Test
    fun groupPutInATakenLaneGoesToTheNearestFreeOneUnlessItShares() {
        val vm = board()
        vm.putGroup("g2", 1, "18:30", 2)
        vm.after("Поставлено. Тренировок в календаре: 4")
        vm.putGroup("g1", 1, "18:30", 2)
        vm.after("Дорожка 2 занята — поставили на 1. Тренировок в календаре: 4")
        vm.putGroup("g1", 1, "18:30", 2, share = true)
        val s = vm.after("Поставлено на дорожку 2 вместе с другой группой. Тренировок в календаре: 4")
        val monday = s.items.filter { it.weekday == 1 && it.startTime == "18:30" }.map { it.groupId to it.lane }
        assertEquals(setOf("g2" to 2, "g1" to 1, "g1" to 2), monday.toSet())
    }

    @Test
    fun removedSlotWarnsTheGroupAndACoachIsAssignedToAGroupWithoutOne() {
        own.pool.db.table("groups").update("g2", mapOf("coach_id" to null, "coach_name" to null))
        val vm = board()
        assertEquals(null, vm.state.value.items.first { it.groupId == "g2" }.coachLastName)
        vm.removeSlot("sl1")
        assertTrue(vm.after("Тренировка убрана, предупреждено 2").items.none { it.slotId == "sl1" })
        vm.assignCoach("g2", "u2")
        val s = vm.after("Тренер назначен — тренировки переписаны на него")
        assertEquals("Смирнов", s.items.first { it.groupId == "g2" }.coachLastName)
    }

    @Test
    fun pdfOfTheScheduleOpens() {
        val vm = board()
        vm.openPdf()
        val pdf = vm.state.await { it.pdf?.bytes != null }.pdf!!
        assertEquals("application/pdf", pdf.mime)
        val text = pdf.bytes!!.decodeToString()
        assertTrue(text.startsWith("%PDF") && "Дельфины 7–9" in text)
    }

    @Test
    fun waterRowsRunIn45MinuteSlotsFrom0630To2130() {
        val rows = timeRows()
        assertEquals(20, rows.size)
        assertEquals(TimeRow("06:30", "07:15", 390), rows.first())
        assertEquals(TimeRow("20:45", "21:30", 1245), rows.last())
    }
}
