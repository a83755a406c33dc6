/*
 * Tests group chats against a server started for each test instance and stopped after each test.
 * An admin writes, a parent reads and the admin removes, all through GroupChatViewModel. One test
 * sends to all groups and compares the count, and a UI test opens a group's chat from the parent's
 * messages screen.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.ui.admin.sections.await
import ru.pelvovan.app.ui.client.ClientMessagesScreen
import ru.pelvovan.app.ui.client.ClientViewModel
import ru.pelvovan.server.PoolServer

/** Groups' chats; a message notifies the group's parents, so on a stand-in server of its own. */
@OptIn(ExperimentalTestApi::class)
class GroupChatTest {
    /**
     * JUnit makes a new instance for every test, so each test starts with its own empty chat data.
     */
    private val own = PoolServer.start()
    /**
     * Builds a chat view model on a new pool signed in with the given role.
     */
    private fun vm(role: String) = GroupChatViewModel(TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn(role) } }.api)

    @get:Rule
    val rule = createComposeRule()

    @After fun stop() = own.stop()

    @Test
    fun adminWritesParentReadsAndTheMessageIsRemoved() {
        val admin = vm("admin")
        admin.open("g1")
        admin.send("Завтра бассейн закрыт")
        // single holds because this server starts with no messages in g1.
        val id = admin.state.await { s -> s.messages.any { it.body == "Завтра бассейн закрыт" } }.messages.single().id

        val parent = vm("client")
        parent.loadGroups()
        val groups = parent.state.await { it.groupsLoaded }.groups
        // The parent sees g1 with exactly one child of theirs, «Маша».
        assertEquals(listOf("Маша"), groups.single { it.groupId == "g1" }.kids)
        parent.open("g1")
        assertEquals("Завтра бассейн закрыт", parent.state.await { it.messages.isNotEmpty() }.messages.single().body)

        admin.remove(id)
        // Removal is confirmed when the admin's list becomes empty.
        admin.state.await { it.messages.isEmpty() }
    }

    @Test
    fun messageToAllGroupsCountsEachGroup() {
        val admin = vm("admin")
        admin.loadGroups()
        val count = admin.state.await { it.groupsLoaded }.groups.size
        admin.sendToAll("Собрание родителей в пятницу")
        // The reported count equals the number of groups the admin loaded, one send per group.
        assertEquals(count, admin.state.await { it.sentCount != null }.sentCount)
    }

    @Test
    fun parentOpensTheGroupsChatFromMessages() {
        val pool = TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn("client") } }
        rule.setContent {
            // The pool serves both as LocalPool and as the ViewModelStoreOwner for the screen's
            // view models.
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                ClientMessagesScreen(remember { ClientViewModel(pool.api) }, {})
            }
        }
        rule.onNodeWithText("Чаты групп").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Дельфины 7–9"), 10_000)
        rule.onNodeWithText("Дельфины 7–9").performClick()
        // The empty-chat text shows that the group's chat opened on this fresh server.
        rule.waitUntilAtLeastOneExists(hasText("Сообщений пока нет"), 10_000)
    }
}
