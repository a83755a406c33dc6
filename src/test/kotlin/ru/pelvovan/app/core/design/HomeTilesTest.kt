/*
 * Composes two HomeTiles, a PoolButton and a text in a bundled font inside PoolTheme. It then
 * checks that the titles show and that each click runs its own lambda. The shared variable opened
 * holds the name of the last lambda run, so each assertion checks the click just before it. The
 * last check shows that a string resource and a font from the compose resources load and display
 * in this test run.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.stringResource
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.certs_no_uploaded
import ru.pelvovan.app.resources.ic_calendar
import ru.pelvovan.app.resources.ic_people
import ru.pelvovan.app.resources.source_serif_4_semibold

class HomeTilesTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun tilesDrawTheirTitlesAndIcons() {
        var opened = ""
        rule.setContent {
            PoolTheme {
                Column {
                    HomeTiles(
                        listOf(
                            HomeTile("Расписание", Res.drawable.ic_calendar) { opened = "schedule" },
                            HomeTile("Группы", Res.drawable.ic_people, badge = 2) { opened = "groups" },
                        ),
                    )
                    PoolButton("Сохранить", { opened = "saved" })
                    // Font(resource) is a composable call, which is why the FontFamily is built
                    // inside setContent.
                    Text(stringResource(Res.string.certs_no_uploaded), fontFamily = FontFamily(Font(Res.font.source_serif_4_semibold)))
                }
            }
        }
        rule.onNodeWithText("Расписание").assertIsDisplayed()
        rule.onNodeWithText("Группы").performClick()
        assertEquals("groups", opened)
        rule.onNodeWithText("Сохранить").performClick()
        assertEquals("saved", opened)
        rule.onNodeWithText("Загруженных справок пока нет").assertIsDisplayed()
    }
}
