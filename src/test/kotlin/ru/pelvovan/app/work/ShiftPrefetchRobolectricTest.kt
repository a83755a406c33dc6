/*
 * Runs the app under Robolectric to check the shift prefetch worker. The test first waits on
 * WorkManager for the periodic job that the app schedules at start. For each role it then triggers
 * an immediate run with prefetchShiftNow and waits for that run to succeed. A coach's run is
 * expected to store today's shift with its rosters, and an admin's run to store nothing.
 */
package ru.pelvovan.app.work

import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.pelvovan.app.API_BASE_PROPERTY
import ru.pelvovan.app.App
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.core.design.today
import ru.pelvovan.server.obj
import ru.pelvovan.server.str

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class ShiftPrefetchRobolectricTest {
    private fun App.waitFor(name: String, state: WorkInfo.State) {
        val until = System.currentTimeMillis() + 10_000
        // Blocks the test thread and checks every 20 ms for a single unique work item in the
        // wanted state; none or several count as not yet. After 10 s, check throws with the work
        // name.
        while (WorkManager.getInstance(this).getWorkInfosForUniqueWork(name).get().singleOrNull()?.state != state) {
            check(System.currentTimeMillis() < until) { "$name never reached $state" }
            Thread.sleep(20)
        }
    }

    @Test
    fun theWorkerRefreshesACoachsShiftAndLeavesOtherRolesAlone() = runBlocking {
        System.setProperty(API_BASE_PROPERTY, TestPool.server.baseUrl)
        // A session today for group g1, whose id the coach's shift must contain.
        val added = TestPool.server.pool.db.table("sessions").add(
            obj("date" to today(), "starts_at" to "08:00", "ends_at" to "08:45", "capacity" to 10, "status" to "planned",
                "group_id" to "g1", "group_name" to "Дельфины 7–9"),
        ).str("id")
        val app = RuntimeEnvironment.getApplication() as App
        // The start schedules the periodic prefetch; its first run found nobody signed in.
        app.waitFor("shift-prefetch", WorkInfo.State.ENQUEUED)

        app.container.signIn("admin")
        prefetchShiftNow(app)
        app.waitFor("shift-prefetch-now", WorkInfo.State.SUCCEEDED)
        assertNull(app.container.shifts.snapshot())

        app.container.signIn("coach")
        prefetchShiftNow(app)
        app.waitFor("shift-prefetch-now", WorkInfo.State.SUCCEEDED)
        val shift = app.container.shifts.shift()!!
        val todays = shift.sessions.single { it.id == added }
        // Sorted, so the roster's order does not matter.
        assertEquals(listOf("a1", "a3"), app.container.shifts.roster(todays.id)!!.details.roster.map { it.athleteId }.sorted())
    }
}
