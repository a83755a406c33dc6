/*
 * Runs the whole app as a signed-in coach. It opens «Анкета», waits for a clickable «Взрослые»,
 * returns with the «Назад» button, then opens «Журнал» and waits for a clickable group button.
 * Every wait allows up to ten seconds, because the screens fill in asynchronously.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.showApp
import ru.pelvovan.app.ui.admin.sections.signedIn

/** The coach's «Анкета» (two-line specialisation buttons) and «Журнал» (group switcher in a sideways row) open. */
@OptIn(ExperimentalTestApi::class)
class CoachFormAndJournalTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun formAndJournalOpenFromTheHome() {
        rule.showApp(signedIn("coach"))
        rule.waitUntilAtLeastOneExists(hasText("Анкета"), 10_000)
        // Matching on hasClickAction picks the tile itself rather than any other text «Анкета».
        // performScrollTo brings it on screen before the click.
        rule.onNode(hasText("Анкета") and hasClickAction()).performScrollTo().performClick()
        rule.waitUntilAtLeastOneExists(hasText("Взрослые") and hasClickAction(), 10_000)
        // Back is found by its content description, since the button has no text.
        rule.onNodeWithContentDescription("Назад").performScrollTo().performClick()
        rule.waitUntilAtLeastOneExists(hasText("Журнал") and hasClickAction(), 10_000)
        rule.onNode(hasText("Журнал") and hasClickAction()).performScrollTo().performClick()
        rule.waitUntilAtLeastOneExists(hasText("Малыши 5–6") and hasClickAction(), 10_000)
    }
}
