/*
 * Tests the admin sessions section on a server of this class's own, because marks, awards, cancels
 * and moves change the seeded sessions. View models are made in models, the store that
 * OwnServerTest.stop clears after each test. Each test opens a day with showDay and waits for its
 * list, then opens a session and waits for its details. Actions report back through state.message,
 * which said reads and clears. The UI tests use pool as the view-model store owner, so the screen
 * picks up a view model already set to a day.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.API_BASE_PROPERTY
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.server.SeedDates
import ru.pelvovan.server.str

/** «Тренировки» on a stand-in server of its own: marks, awards, cancels and moves change the seeded sessions. */
@OptIn(ExperimentalTestApi::class)
class SessionsTest : OwnServerTest() {
    @get:Rule
    val rule = createComposeRule()


    /** The section's view model on [day] with [id] open. */
    private fun opened(day: String, id: String) =
        ViewModelProvider.create(models, viewModelFactory { initializer { SessionsViewModel(pool.api) } })[SessionsViewModel::class].also { vm ->
            vm.showDay(day)
            vm.state.await { s -> !s.loading && s.sessions.any { it.id == id } }
            vm.open(id)
            vm.state.await { it.details?.session?.id == id }
        }

    /**
     * Reads the current details without waiting; it throws if no session is open or the athlete is
     * not on the roster.
     */
    private fun SessionsViewModel.entry(athleteId: String) = state.value.details!!.roster.first { it.athleteId == athleteId }

    /**
     * Clears the message after reading it, so the next said() waits for a new message instead of
     * returning the old one.
     */
    private fun SessionsViewModel.said(): String = state.await { it.message != null }.message!!.also { clearMessage() }

    @Test
    fun dayListOpensASessionThatIsMarkedAndAwarded() {
        val vm = opened(SeedDates.day("2026-12-15"), "s1")
        assertEquals(listOf("s1"), vm.state.value.sessions.map { it.id })
        vm.mark("a1", "attended")
        // Marking attendance goes through the server, so the roster status is awaited rather than
        // read at once.
        vm.state.await { vm.entry("a1").status == "attended" }
        vm.giveAward("a1", "medal", "effort")
        assertEquals("Награда выдана", vm.said())
        // Waits until the award shows on the roster, then takes it with single, which fails if
        // there is more than one.
        val award = vm.state.await { vm.entry("a1").awards.isNotEmpty() }.let { vm.entry("a1").awards.single() }
        vm.removeAward(award)
        assertEquals("Награда снята", vm.said())
        vm.state.await { vm.entry("a1").awards.isEmpty() }
        // Setting the mark back to "booked" undoes the attendance.
        vm.mark("a1", "booked")
        vm.state.await { vm.entry("a1").status == "booked" }
    }

    @Test
    fun commentAndAnnouncementReachTheParents() {
        val vm = opened(SeedDates.day("2026-12-15"), "s1")
        // The surrounding spaces are trimmed before the comment is stored, as the await below
        // checks.
        vm.saveComment("a3", "  Отлично держит дыхание ")
        assertEquals("Комментарий сохранён — родитель получит уведомление", vm.said())
        vm.state.await { vm.entry("a3").coachComment == "Отлично держит дыхание" }
        vm.announce("Завтра сдаём нормативы")
        assertEquals("Объявление ушло родителям группы", vm.said())
        // Reads the server's notifications table directly: the announcement reaches exactly the
        // two parents' users.
        val notes = own.pool.db.table("notifications").find { it.str("body") == "Завтра сдаём нормативы" }
        assertEquals(setOf("u1", "u8"), notes.map { it.str("user_id") }.toSet())
    }

    @Test
    fun sessionIsCancelledRestoredAndMoved() {
        val vm = opened(SeedDates.day("2026-12-19"), "s3")
        vm.cancel("Ремонт чаши")
        assertEquals("Тренировка отменена, родители уведомлены", vm.said())
        // The cancelled status shows both in the day list and in the open details.
        vm.state.await { s -> s.sessions.single().status == "canceled" && s.details?.session?.status == "canceled" }
        vm.restore()
        assertTrue(vm.said().startsWith("Тренировка вернулась в расписание"))
        vm.state.await { s -> s.sessions.single().status == "planned" }
        vm.move("24.12", "18:00", "Соревнования")
        // A date that cannot be parsed ends in detailsError, not in message.
        assertEquals("Не разобрали дату и время переноса", vm.state.await { it.detailsError != null }.detailsError)
        vm.clearMessage()
        // A week after the original day.
        val to = shiftDays(SeedDates.day("2026-12-19"), 7)
        vm.move(to, "18:00", "Соревнования")
        assertTrue(vm.said().startsWith("Тренировка перенесена, уведомлено 1 человек"))
        // After the move the details close, and the original day has no sessions left.
        vm.state.await { s -> s.details == null && s.sessions.isEmpty() }
        vm.showDay(to)
        // On the new day the same session shows with movedFrom set.
        vm.state.await { s -> s.sessions.singleOrNull()?.let { it.id == "s3" && it.movedFrom != null } == true }
    }

    @Test
    fun dayLoadedAfterAFailedLoadShowsNoError() {
        // API_BASE_PROPERTY points elsewhere while the view model is made, so its first load ends
        // in an error. The finally block restores own.baseUrl even if that wait fails.
        System.setProperty(API_BASE_PROPERTY, "http://127.0.0.1:9/api/v1/")
        val vm = try {
            SessionsViewModel(pool.api).also { it.state.await { s -> s.error != null && !s.loading } }
        } finally {
            System.setProperty(API_BASE_PROPERTY, own.baseUrl)
        }
        vm.showDay(SeedDates.day("2026-06-01"))
        // A later successful load must clear the earlier error.
        assertNull(vm.state.await { it.loaded && !it.loading }.error)
    }

    @Test
    fun screenShowsTheDayAndMarksFromTheRoster() {
        // Made in pool's store, the same owner the screen gets, so the screen reuses this view
        // model already set to the day.
        val vm = ViewModelProvider.create(pool, viewModelFactory { initializer { SessionsViewModel(pool.api) } })[SessionsViewModel::class]
        vm.showDay(SeedDates.day("2026-12-15"))
        rule.setContent {
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                AdminSessionsScreen(AdminViewModel(pool.api)) {}
            }
        }
        rule.waitUntilAtLeastOneExists(hasText("17:00–17:45", substring = true), 10_000)
        rule.onNodeWithText("Дельфины 7–9").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Иванова Маша"), 10_000)
        // Tapping the first attendance button marks that athlete; the roster then shows the
        // lowercase status.
        rule.onAllNodesWithText("Был")[0].performClick()
        rule.waitUntilAtLeastOneExists(hasText("был"), 10_000)
    }

    @Test
    fun lanesOfTheDayOpenASessionFromItsCell() {
        ViewModelProvider.create(pool, viewModelFactory { initializer { SessionsViewModel(pool.api) } })[SessionsViewModel::class].showDay(SeedDates.day("2026-12-15"))
        rule.setContent {
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                AdminSessionsScreen(AdminViewModel(pool.api)) {}
            }
        }
        rule.waitUntilAtLeastOneExists(hasText("17:00–17:45", substring = true), 10_000)
        // The lanes scroll, so the coach's cell is brought into view before it is tapped.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Смирнов"))
        rule.onNodeWithText("Смирнов").performClick()
        rule.onNodeWithText("Открыть ведомость").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Иванова Маша"), 10_000)
    }
}
