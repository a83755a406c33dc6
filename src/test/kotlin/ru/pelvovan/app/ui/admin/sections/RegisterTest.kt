/*
 * Checks the monthly register section of the admin area. The screen shows the first group's sheet
 * for the current month. The view model's month moves back but never forward past the current
 * month, and picking another group reloads the sheet. The grouping helpers order groups by coach
 * and put groups without a coach last.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.shiftMonth
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Group

/** «Ведомость за месяц»: the month's sheet of a group, read only. */
@OptIn(ExperimentalTestApi::class)
class RegisterTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun screenShowsTheFirstGroupsSheetForThisMonth() {
        // The same container is given as both LocalPool and LocalViewModelStoreOwner, so the
        // screen's view model lives in the pool's store.
        val pool = signedIn()
        rule.setContent {
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                AdminRegisterScreen {}
            }
        }
        rule.waitUntilAtLeastOneExists(hasText("Дельфины 7–9", substring = true), 10_000)
        rule.waitUntilAtLeastOneExists(hasText("Иванова М.", substring = true), 10_000)
    }

    @Test
    fun monthsMoveBackButNotPastThisOneAndAGroupIsPicked() {
        val vm = AdminRegisterViewModel(signedIn().api)
        vm.open()
        awaitThat { vm.register?.group?.id == "g1" }
        // The first seven characters of today() are the year-month, which is the form vm.month is
        // compared in.
        val month = today().take(7)
        // Shifting forward from the current month leaves vm.month unchanged, which the next
        // assertion proves.
        vm.shift(1)
        assertEquals(month, vm.month)
        vm.shift(-1)
        assertEquals(shiftMonth(month, -1), vm.month)
        vm.pick("g2")
        awaitThat { vm.register?.group?.id == "g2" && !vm.loading }
    }

    @Test
    fun groupsGoByCoachWithTheCoachlessLast() {
        val groups = listOf(
            Group("1", "Щуки"),
            Group("2", "Акулы", coachName = " Яна "),
            Group("3", "Дельфины", coachId = "c1", coachName = "Анна"),
            Group("4", "Бычки", coachName = "яна"),
        )
        // Group 3 has a coach id and comes first. Groups 2 and 4, whose coach names differ only in
        // spaces and case, stay together. Group 1 has no coach and goes last.
        assertEquals(listOf("3", "2", "4", "1"), registerByCoach(groups).map { it.id })
        // coachKey prefers the coach id, then "name:" plus the trimmed name, and falls back to
        // "none".
        assertEquals(listOf("c1", "name:Яна", "none"), listOf(groups[2], groups[1], groups[0]).map(::coachKey))
        assertEquals("Без тренера", coachShort("  "))
    }

    /**
     * Polls every 20 ms for up to ten seconds and then fails with "timed out". open and pick
     * return before the register arrives, so the test must wait.
     */
    private fun awaitThat(test: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!test()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
