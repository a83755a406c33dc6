/*
 * Composes AdminGroupsScreen over an AdminViewModel held in the pool's ViewModel store, with a new
 * PoolServer for each test. It checks group changes both on screen and in the server's groups
 * table. start() signs the admin in, creates the model, and waits for its groups before setting
 * the content, so the screen opens on a filled list. The helper slots reads a group's slots array
 * straight from the server's database.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.PoolContainer
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.core.design.poolYear
import ru.pelvovan.app.ui.admin.sections.await
import ru.pelvovan.server.PoolServer
import ru.pelvovan.server.str

/** «Группы»: a new group from its form, and a group's trainings added, moved and removed. */
@OptIn(ExperimentalTestApi::class)
class GroupScheduleTest {
    @get:Rule
    val rule = createComposeRule()

    private lateinit var own: PoolServer
    private lateinit var pool: PoolContainer
    private lateinit var admin: AdminViewModel

    @Before
    fun start() {
        own = PoolServer.start()
        pool = TestPool.newPool(base = own.baseUrl)
        runBlocking { pool.signIn("admin") }
        // The model is owned by pool.models, so stop() can clear it together with that store.
        admin = ViewModelProvider.create(pool.models, viewModelFactory { initializer { AdminViewModel(pool.api) } })[AdminViewModel::class]
        // await blocks until the state has groups and then returns; setContent therefore runs only
        // after the groups are loaded.
        admin.state.await { it.groups.isNotEmpty() }
        rule.setContent {
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                AdminGroupsScreen(admin) {}
            }
        }
    }

    // The view models live in the pool's store and are cleared before their server stops.
    @After
    fun stop() {
        pool.models.clear()
        own.stop()
    }

    private fun slots(groupId: String) =
        (own.pool.db.table("groups")[groupId]!!["slots"] as JsonArray).map { it.jsonObject }

    @Test
    fun newGroupIsFilledInAndSaved() {
        rule.onNodeWithText("Новая группа").performClick()
        rule.waitUntilAtLeastOneExists(hasText("программа, годы, дни"), 5_000)
        // The chip for poolYear() - 8 is picked, and the same year appears in the group name
        // asserted below.
        rule.onNodeWithText("${poolYear() - 8}").performClick()
        // Controls below the visible area are scrolled into view inside the node that supports
        // scroll-to-node before each click.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Добавить день"))
        rule.onNodeWithText("Добавить день").performClick()
        // «Добавить» keeps the new day's default values; the saved name shows them as «пн 15:30».
        rule.onNodeWithText("Добавить").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Завести группу"))
        rule.onNodeWithText("Завести группу").performClick()
        // Waiting on the model's message, not on screen text, ensures the database is read only
        // after the save has finished.
        admin.state.await { it.message == "Группа заведена — можно записывать" }
        // The new group is read as the last row of the table, and its name must combine the chosen
        // year with the one day and time added above.
        val saved = own.pool.db.table("groups").all().last()
        assertEquals("Плавание ${poolYear() - 8} (пн 15:30)", saved.str("name"))
    }

    @Test
    fun trainingIsAddedMovedAndRemoved() {
        // runOnIdle calls openGroup on the UI thread once composition is idle, after which the
        // screen shows g2's trainings.
        rule.runOnIdle { admin.openGroup(admin.state.value.groups.first { it.id == "g2" }) }
        rule.waitUntilAtLeastOneExists(hasText("Добавить тренировку"), 5_000)
        rule.onNodeWithText("Добавить тренировку").performClick()
        // Saving the new training with its defaults must add the slot shown as «Понедельник,
        // 16:15».
        rule.onNodeWithText("Сохранить").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Понедельник, 16:15"), 5_000)
        // onFirst takes the first «Перенести», which the test expects to be the new training;
        // choosing «ср» moves it to Wednesday.
        rule.onAllNodesWithText("Перенести").onFirst().performClick()
        rule.onNodeWithText("ср").performClick()
        rule.onNodeWithText("Сохранить").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Среда, 16:15"), 5_000)
        // Weekdays are read from the JSON as text; the list must hold g2's existing slot first as
        // 6, then the moved training as 3, so Wednesday is stored as 3.
        assertEquals(listOf(6, 3), slots("g2").map { it["weekday"].toString().toInt() })
        rule.onAllNodesWithText("Убрать").onFirst().performClick()
        // The confirm «Убрать» is told apart from the row buttons with the same text by having a
        // dialog among its ancestors.
        rule.onNode(hasText("Убрать") and hasAnyAncestor(isDialog())).performClick()
        // The wait polls the database until g2 has one slot left.
        rule.waitUntil(5_000) { slots("g2").size == 1 }
    }
}
