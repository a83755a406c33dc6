/*
 * Tests PoolWeekViewModel together with lanesWindow and WeekCellDialog rendered in a LazyColumn,
 * and the lanes panel's open flag kept in pool.session. The first two tests call show for a seeded
 * day, wait for the week, then compose the lanes from the collected state. The third needs no UI:
 * it creates a second view model over the same session to see the fold kept.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.server.PoolServer
import ru.pelvovan.server.SeedDates

/** The lanes of a day within its week: the grid, a cell's sheet, and the panel's remembered fold. */
class PoolWeekTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun weekGridCellOpensItsSessionsRegister() {
        val pool = signedIn()
        val week = PoolWeekViewModel(pool.api, pool.session)
        week.show(SeedDates.day("2026-12-15"), 0)
        // The week is loaded before setContent, so the first composition already has the grid.
        week.state.await { it.week != null }
        // Records the session id and date the dialog's open action passes back.
        var opened: Pair<String, String?>? = null
        rule.setContent {
            val state by week.state.collectAsState()
            // A clicked cell is kept in composition state, and the dialog is shown while it is
            // non-null.
            var cell by remember { mutableStateOf<WeekCell?>(null) }
            LazyColumn { lanesWindow(SeedDates.day("2026-12-15"), state, week, { cell = it }, {}, { _, _ -> }) }
            cell?.let { WeekCellDialog(it, { cell = null }) { id, date -> opened = id to date } }
        }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Смирнов"))
        rule.onNodeWithText("Смирнов").performClick()
        rule.onNodeWithText("Открыть ведомость").performClick()
        // runOnIdle lets the click's callback finish before opened is checked.
        rule.runOnIdle { assertEquals("s1" to SeedDates.day("2026-12-15"), opened) }
    }

    @Test
    fun canceledTrainingIsListedInTheDaysChangesWithItsReason() {
        // This test changes s1 on the server, so it starts its own server and stops it in finally,
        // even when the test fails.
        val own = PoolServer.start()
        try {
            own.pool.db.table("sessions").update("s1", mapOf("status" to "canceled", "cancel_reason" to "Ремонт чаши"))
            val pool = TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn("admin") } }
            val week = PoolWeekViewModel(pool.api, pool.session)
            week.show(SeedDates.day("2026-12-15"), 0)
            week.state.await { it.week != null }
            rule.setContent {
                val state by week.state.collectAsState()
                LazyColumn { lanesWindow(SeedDates.day("2026-12-15"), state, week, {}, {}, { _, _ -> }) }
            }
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Причина: Ремонт чаши"))
            // The one canceled session makes the day's changes header show a count of 1.
            rule.onNodeWithText("Изменения дня · 1", substring = true, ignoreCase = true).assertExists()
        } finally {
            own.stop()
        }
    }

    @Test
    fun foldedLanesPanelStaysFoldedOnTheNextVisit() {
        val pool = signedIn()
        val first = PoolWeekViewModel(pool.api, pool.session)
        // The panel starts open. Toggling must write "closed" into the session, which is polled
        // every 20 ms for up to 5 s.
        first.state.await { it.open == true }
        first.toggle()
        runBlocking { withTimeout(5_000) { while (pool.session.lanesWindow() != "closed") delay(20) } }
        // A new view model on the same session must start folded.
        assertEquals(false, PoolWeekViewModel(pool.api, pool.session).state.await { it.open != null }.open)
    }
}
