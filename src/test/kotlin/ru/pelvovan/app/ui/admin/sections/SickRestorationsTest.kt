/*
 * Checks the sick-leave restorations report for the admin, using the seeded restorations of the
 * current month and the two before it. The view model loads the school year first. setGroup and
 * setPeriod narrow the counts, the chosen group stays across period changes, and open resets both
 * filters. The screen test follows the same filters through the title and the list, then opens a
 * child's card in AdminViewModel.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.PoolContainer
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.OwnServerClass

/** «Восстановления по больничным» over the seeded restorations (this month and the two before: a1, a3 in g1; a2 in g2). */
@OptIn(ExperimentalTestApi::class)
class SickRestorationsTest : OwnServerClass() {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Each call signs in a new container against this class's server.
     */
    private fun admin(): PoolContainer = TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn("admin") } }

    @Test
    fun periodAndGroupNarrowTheCountsAndOpeningResetsThem() {
        val vm = SickRestorationsViewModel(admin().api)
        vm.open()
        val year = vm.state.await { it.data != null }
        assertEquals(5, year.data!!.restorations.total.shownIssued)
        assertEquals(listOf("g1", "g2"), year.groups.map { it.id })
        vm.setGroup("g2")
        val g2 = vm.state.await { it.data != null && it.groupId == "g2" }.data!!.restorations
        // Group g2 has two restorations issued, one free and one shown as burned.
        assertEquals(listOf(2, 1, 1), listOf(g2.total.issued, g2.total.free, g2.total.shownBurned))
        vm.setPeriod("prev_month")
        // The group stays chosen across periods: November has one g2 restoration.
        val nov = vm.state.await { it.data != null && it.period == "prev_month" }
        assertEquals("g2" to 1, nov.groupId to nov.data!!.restorations.total.issued)
        // open resets the filters: period back to "year" and group to null.
        vm.open()
        val reset = vm.state.await { it.data != null && it.period == "year" }
        assertEquals(null to 5, reset.groupId to reset.data!!.restorations.total.issued)
    }

    @Test
    fun screenFiltersByPeriodAndGroupAndOpensAKidsCard() {
        val pool = admin()
        lateinit var adminVm: AdminViewModel
        rule.setContent {
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                adminVm = poolViewModel { AdminViewModel(it.api) }
                SickRestorationsScreen(adminVm, {})
            }
        }
        // The school year starts in September, so the two-digit month compared as a string picks
        // the starting year. In month 10 of year Y this gives Y; in month 03 it gives Y − 1.
        val y = today().take(4).toInt().let { if (today().substring(5, 7) >= "09") it else it - 1 }
        // (y + 1) % 100 keeps the last two digits of the next year, so the label reads y/yy.
        val year = "по больничным · учебный год $y/${(y + 1) % 100}"
        rule.waitUntilAtLeastOneExists(hasText(year), 10_000)
        // Scrolling to the name proves the child is in the year's list. Scrolling back to index 0
        // brings the period chips into view again.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Морозов Артём"))
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        rule.onNodeWithText("Этот месяц").performClick()
        rule.waitUntilAtLeastOneExists(hasText("по больничным · ${monthTitle(today())}"), 10_000)
        // The current month keeps one child and drops another.
        rule.onNodeWithText("Иванова Маша").assertExists()
        rule.onNodeWithText("Морозов Артём").assertDoesNotExist()
        rule.onNodeWithText("Учебный год").performClick()
        rule.waitUntilAtLeastOneExists(hasText(year), 10_000)
        rule.onNodeWithText("Малыши 5–6").performClick()
        rule.waitUntilAtLeastOneExists(hasText("$year · Малыши 5–6"), 10_000)
        rule.onNodeWithText("Морозов Артём").assertDoesNotExist()
        // Tapping a child opens their card in AdminViewModel, and the report's period chips leave
        // the screen.
        rule.onNodeWithText("Иванов Ваня").performClick()
        rule.waitUntil(10_000) { adminVm.state.value.card?.athlete?.id == "a2" }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Учебный год")).fetchSemanticsNodes().isEmpty() }
    }
}
