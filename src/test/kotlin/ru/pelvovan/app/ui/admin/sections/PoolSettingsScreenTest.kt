/*
 * Renders PoolSettingsScreen with a signed-in pool and checks, through the UI alone, the input
 * rules of the «О бассейне» page and what happens when leaving it. Both tests go through
 * openInfoPage, which sets the content and opens that page. The first types invalid values and
 * leaves through the confirm dialog. The second adds and removes a phone row, types a time, saves,
 * and reads the result back through the API.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.PoolContainer
import ru.pelvovan.app.data.remote.poolSettings
import ru.pelvovan.app.ui.admin.AdminViewModel

/** The settings screen as the admin's tile opens it: the pages' input rules and leaving a changed page. */
@OptIn(ExperimentalTestApi::class)
class PoolSettingsScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /** The admin's settings screen with «О бассейне» open; the signed-in pool is returned. */
    private fun openInfoPage(): PoolContainer {
        val pool = signedIn()
        rule.setContent {
            // The same pool is both LocalPool and the view-model store owner, so the screen's
            // models use its signed-in api.
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                // remember keeps one AdminViewModel across recompositions instead of building a
                // new one each time.
                PoolSettingsScreen(remember { AdminViewModel(pool.api) }) {}
            }
        }
        // Waits up to 10 s for the page list to load before opening the info page.
        rule.waitUntilAtLeastOneExists(hasText("О бассейне"), 10_000)
        rule.onNodeWithText("О бассейне").performClick()
        return pool
    }

    @Test
    fun infoPageRefusesAForeignSocialLinkAndAsksBeforeLeavingUnsavedEdits() {
        openInfoPage()
        rule.onNodeWithText("ВКонтакте").performScrollTo().performTextInput("https://facebook.com/pool")
        rule.onNodeWithText("Ссылка на страницу на vk.com или vk.ru").assertExists()
        // A link to another site must raise both the field's hint and the page's refusal banner.
        // onFirst is used because more than one node may carry the banner text.
        rule.onAllNodesWithText("Не сохранить: в блоке «Соцсети» — ссылка не на ту соцсеть").onFirst().assertExists()
        rule.onNodeWithText("Дорожек").performScrollTo().performTextInput("шесть")
        // Letters typed into the lanes field add a second refusal for the «Чаша» block.
        rule.onAllNodesWithText("Не сохранить: в блоке «Чаша» — не число").onFirst().assertExists()
        rule.onNodeWithContentDescription("Назад").performScrollTo().performClick()
        // Going back with unsaved edits must ask first, and choosing to leave returns to the page
        // list, where «Цены» is shown.
        rule.onNodeWithText("Правки на этой странице пропадут — на сервер они не ушли.").assertExists()
        rule.onNodeWithText("Уйти").performClick()
        rule.onNodeWithText("Цены").assertExists()
    }

    @Test
    fun infoPageRefusesAPhoneRowWithoutItsNumberAndSavesTypedTimesAsHoursAndMinutes() {
        val pool = openInfoPage()
        rule.onNodeWithText("+ Телефон").performScrollTo().performClick()
        rule.onNodeWithText("Кому звонить").performScrollTo().performTextInput("Касса")
        // A phone row with only a label and no number blocks saving. The row is then removed so
        // that later steps can save.
        rule.onAllNodesWithText("Не сохранить: в блоке «Телефоны» — строка без полного номера").onFirst().assertExists()
        rule.onNodeWithText("Убрать").performScrollTo().performClick()
        rule.onAllNodesWithText("Добавить строку").onFirst().performScrollTo().performClick()
        rule.onNodeWithText("С").performScrollTo().performTextClearance()
        // The time is typed as four digits without a colon. The server must end up with "08:30".
        rule.onNodeWithText("С").performTextInput("0830")
        // [0] is the water button. A mouse click moves focus off the field, as here, before saving.
        val save = rule.onAllNodesWithText("Сохранить")[1].performScrollTo()
        // Without the focus request, the click would not move focus off the time field as a mouse
        // click does.
        save.performSemanticsAction(SemanticsActions.RequestFocus)
        save.performClick()
        rule.waitUntilAtLeastOneExists(hasText("Цены"), 10_000)
        // The list reappearing shows the save finished. The value is then read from the server,
        // and the schedule must hold exactly one row.
        assertEquals("08:30", runBlocking { pool.api.poolSettings() }.info.schedule.single().from)
    }
}
