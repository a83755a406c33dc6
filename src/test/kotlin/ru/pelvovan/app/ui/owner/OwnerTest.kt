/*
 * Checks the owner's screens on the shared TestPool server. Most tests render the app, open a tile
 * and drive it by its texts, and several then confirm the effect in the server's database through
 * db. Two tests go straight to a view model and wait on its state flow with first and withTimeout.
 * Because the server is shared with other tests, the database checks look for rows carrying the
 * values typed here rather than counting rows.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.PoolContainer
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.shiftMonth
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.showApp
import ru.pelvovan.server.bool
import ru.pelvovan.server.str
import ru.pelvovan.server.strings

@OptIn(ExperimentalTestApi::class)
class OwnerTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * A getter rather than a stored value, so every access reads the server TestPool holds at that
     * moment.
     */
    private val db get() = TestPool.server.pool.db

    /**
     * Each call builds a fresh client and signs it in as owner before returning it.
     */
    private fun owner(): PoolContainer = TestPool.newPool().also { runBlocking { it.signIn("owner") } }

    private fun open(tile: String, pool: PoolContainer = owner()) {
        rule.showApp(pool)
        rule.waitUntilAtLeastOneExists(hasText(tile), 10_000)
        // The tile text can appear in more than one node, so only the clickable one is pressed,
        // after scrolling it into view.
        rule.onNode(hasText(tile) and hasClickAction()).performScrollTo().performClick()
    }

    @Test
    fun ownerHomeHasTheAdminTilesWithAnalyticsForTheSummary() {
        rule.showApp(owner())
        rule.waitUntilAtLeastOneExists(hasText("Аналитика"), 10_000)
        listOf("Клиенты", "Группы", "Входящие", "Смены").forEach { rule.onNodeWithText(it).assertExists() }
        // The owner sees the admin tiles, but the Сводка tile is expected to be absent, with
        // Аналитика in its place.
        rule.onNodeWithText("Сводка").assertDoesNotExist()
    }

    @Test
    fun analyticsShowsTodayMoneyAndShiftsTheMonthBack() {
        open("Аналитика")
        rule.waitUntilAtLeastOneExists(hasText("Заявки"), 10_000)
        rule.onNodeWithText("Деньги").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Начислено"), 10_000)
        rule.onNodeWithText("‹").performClick()
        // take(7) keeps the year-month part of today's date, shiftMonth steps it back one month
        // and -01 makes it a full date for monthTitle; a day in March therefore expects the
        // February title.
        rule.waitUntilAtLeastOneExists(hasText(monthTitle(shiftMonth(today().take(7), -1) + "-01")), 10_000)
    }

    @Test
    fun shiftsBoardCallsACoachInAndSetsARate() {
        val pool = owner()
        open("Смены", pool)
        rule.waitUntilAtLeastOneExists(hasText("Вызвать"), 10_000)
        // Several coaches may offer a call button; the first one is used.
        rule.onAllNodesWithText("Вызвать").onFirst().performClick()
        rule.onNodeWithText("Отправить").performClick()
        rule.waitUntilAtLeastOneExists(hasText("вызов отправлен", substring = true), 10_000)
        // The call is expected to reach u2 as a staff_call notification.
        assertTrue(db.table("notifications").find { it.str("type") == "staff_call" && it.str("user_id") == "u2" }.isNotEmpty())
        val vm = OwnerShiftsViewModel(pool.api)
        runBlocking {
            // Waits for a loaded, non-empty list and takes its first coach.
            val coach = withTimeout(10_000) { vm.state.first { !it.loading && it.items.isNotEmpty() } }.items.first()
            vm.setRate(coach, 1500.0, 50.0)
            // The rate comes back as the string form of the Double, hence 1500.0.
            withTimeout(10_000) { vm.state.first { s -> s.items.any { it.ratePerSession == "1500.0" } } }
        }
    }

    @Test
    fun financeReportTakesANewExpense() {
        open("Финансы")
        rule.waitUntilAtLeastOneExists(hasText("Рентабельность"), 10_000)
        // performScrollToNode scrolls the container until the button exists, which plain
        // performScrollTo cannot do for a node that is not yet composed.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Внести расход"))
        rule.onNodeWithText("Внести расход").performClick()
        rule.onNodeWithText("Сумма, ₽").performTextInput("1200")
        rule.onNodeWithText("Хозрасходы").performClick()
        rule.onNodeWithText("Внести", substring = true).performClick()
        rule.waitUntilAtLeastOneExists(hasText("Расход внесён", substring = true), 10_000)
        // The Хозрасходы choice is expected to be stored as category e3, with the amount stored as
        // 1200.0.
        assertTrue(db.table("expenses").find { it.str("category_id") == "e3" && it.str("amount") == "1200.0" }.isNotEmpty())
    }

    @Test
    fun newCoachIsAddedFromTheStaffTile() {
        open("Персонал")
        rule.waitUntilAtLeastOneExists(hasText("+ Тренер"), 10_000)
        rule.onNodeWithText("+ Тренер").performClick()
        rule.onNodeWithText("ФИО").performTextInput("Новикова Ирина Павловна")
        rule.onNodeWithText("Телефон").performTextInput("9000000101")
        rule.onNodeWithText("Добавить · тренер").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Новикова Ирина", substring = true), 10_000)
        // The ten typed digits are stored with a leading 7, and the new person holds only the
        // coach role.
        assertEquals(listOf("coach"), db.users.first { it.str("phone") == "79000000101" }!!.strings("roles"))
    }

    /** Staff card jobs on a member added for the test: edit, schedule code, a role granted and revoked, removal. */
    @Test
    fun staffCardEditsMarksRolesAndRemoves() = runBlocking {
        val vm = OwnerViewModel(owner().api)
        // Waits for the member to appear and is called again before every action, so each call
        // gets the member as the latest state holds it.
        suspend fun member() = withTimeout(10_000) { vm.state.first { s -> s.staff.any { it.phone == "79000000102" } } }
            .staff.first { it.phone == "79000000102" }
        // Added with an empty patronymic, which the edit below fills in.
        vm.addStaff(listOf("coach"), "Зайцев", "Олег", "", "9000000102")
        vm.editStaff(member().id, "Зайцев", "Олег", "Ильич", "9000000102")
        withTimeout(10_000) { vm.state.first { s -> s.staff.any { it.name.contains("Ильич") } } }
        vm.setCoachMark(member(), "ЗО")
        withTimeout(10_000) { vm.state.first { s -> s.coaches.any { it.scheduleMark == "ЗО" } } }
        vm.grantRole(member(), "support")
        // Compared as a list, so the granted role must come after coach.
        withTimeout(10_000) { vm.state.first { s -> s.staff.any { it.roles == listOf("coach", "support") } } }
        vm.revokeRole(member(), "coach")
        withTimeout(10_000) { vm.state.first { s -> s.staff.any { it.phone == "79000000102" && it.roles == listOf("support") } } }
        vm.removeStaff(member())
        withTimeout(10_000) { vm.state.first { s -> s.message?.contains("убран") == true } }
        // The user row stays in the database and is flagged deleted.
        assertTrue(db.users.first { it.str("phone") == "79000000102" }!!.bool("deleted"))
    }
}
