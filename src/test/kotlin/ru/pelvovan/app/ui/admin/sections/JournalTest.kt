/*
 * Checks that a cancelled training shows up in the action journal and can be undone from it.
 * Session s3 is cancelled through the API, and the view model searches with its toggle on and a
 * query. Undo must remove the entry, report the title, and set the session back to planned.
 */
package ru.pelvovan.app.ui.admin.sections

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.pelvovan.app.data.remote.CancelRequest

class JournalTest {
    @Test
    fun cancelledTrainingIsFoundAndUndone() {
        val pool = signedIn()
        runBlocking { pool.api.cancelSession("s3", CancelRequest("Ремонт чаши")) }
        val vm = JournalViewModel(pool.api)
        vm.setOnly(true)
        vm.setQuery("Малыши")
        vm.search()
        val entry = vm.state.await { s -> s.items.any { it.action == "session.cancel" } }.items.first { it.action == "session.cancel" }
        vm.undo(entry)
        val done = vm.state.await { s -> s.undoing == null && s.items.none { it.id == entry.id } }
        assertEquals("Отменено: ${entry.title}", done.message)
        assertEquals("planned", runBlocking { pool.api.session("s3") }.session.status)
    }
}
