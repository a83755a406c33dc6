/*
 * Checks QuestionsViewModel against a PoolServer, with separate pools signed in as client, coach,
 * admin and support. Each test posts a message from the other side, has the admin open the thread
 * and reply, and then reads the reply back through that side's own api.
 */
package ru.pelvovan.app.ui.admin.sections

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.data.remote.chatStaff
import ru.pelvovan.app.data.remote.chatStaffSend
import ru.pelvovan.app.data.remote.supportThread
import ru.pelvovan.server.PoolServer

/** The admin's chats; they notify families and coaches, so on a stand-in server of their own. */
class QuestionsTest {
    /**
     * JUnit 4 builds a new instance for each test, so each test starts its own server here and
     * stop ends it.
     */
    private val own = PoolServer.start()
    private fun pool(role: String) = TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn(role) } }

    @After fun stop() = own.stop()

    @Test
    fun familyQuestionIsAnsweredThenHandedToSupport() {
        val client = pool("client")
        runBlocking { client.api.ask("Когда соревнования?") }
        val vm = QuestionsViewModel(pool("admin").api)
        // The family's question must make its row waiting; single() also requires that only one
        // client row exists.
        val row = vm.state.await { s -> s.clients.any { it.waiting } }.clients.single()
        assertEquals("Иванова Анна", row.name)
        vm.open(QuestionsThread(row.clientId, row.name, false))
        vm.state.await { it.messages.size == 1 }
        vm.send("В мае")
        vm.state.await { it.messages.size == 2 }
        // The reply must reach the family as the last staff message in their chat.
        assertEquals("В мае", runBlocking { client.api.chat() }.items.last { it.fromStaff }.body)

        runBlocking { client.api.ask("Где взять справку?") }
        vm.open(QuestionsThread(row.clientId, row.name, false))
        vm.state.await { it.messages.size == 3 }
        vm.escalate()
        // A second question makes three messages. Handing it to support adds a fourth, and the
        // support thread must end with that question and have status "new".
        vm.state.await { it.message == "Передали в техподдержку" && it.messages.size == 4 }
        val support = runBlocking { pool("support").api.supportThread(row.clientId) }
        assertEquals("Где взять справку?", support.items.last().body)
        assertEquals("new", support.thread?.status)
    }

    @Test
    fun coachThreadIsAnsweredAndTheCoachReadsTheAnswer() {
        val coach = pool("coach")
        runBlocking { coach.api.chatStaffSend("Нужны доски для плавания") }
        val vm = QuestionsViewModel(pool("admin").api)
        // The coach's message shows as exactly one unread item on one coach row.
        val row = vm.state.await { s -> s.coaches.any { it.unread == 1 } }.coaches.single { it.unread == 1 }
        vm.open(QuestionsThread(row.coachId, row.name, true))
        vm.send("Купим к понедельнику")
        vm.state.await { it.messages.size == 2 }
        assertEquals("Купим к понедельнику", runBlocking { coach.api.chatStaff() }.items.last().body)
    }
}
