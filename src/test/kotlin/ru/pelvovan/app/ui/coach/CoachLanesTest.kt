/*
 * Shows the coach's pool schedule in two ways. Through the app, a home tile opens the day's lanes.
 * As a bare screen, a fixed seed day shows the coach's own training under its group name, with the
 * coach's mark and its legend line.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.showApp
import ru.pelvovan.app.ui.admin.sections.signedIn
import ru.pelvovan.server.SeedDates

/** The coach's «Расписание чаши»: a tile of the home, the day's lanes with own trainings named. */
@OptIn(ExperimentalTestApi::class)
class CoachLanesTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun lanesTileOpensTheDaysLanes() {
        rule.showApp(signedIn("coach"))
        rule.waitUntilAtLeastOneExists(hasText(COACH_LANES_TITLE), 10_000)
        rule.onNode(hasText(COACH_LANES_TITLE) and hasClickAction()).performScrollTo().performClick()
        // The lane label «дор. 1» shows that the lanes loaded.
        rule.waitUntilAtLeastOneExists(hasText("дор. 1"), 10_000)
    }

    @Test
    fun ownTrainingIsNamedByItsGroupBesideTheCoachMark() {
        val lanes = CoachLanesViewModel(signedIn("coach").api)
        // The day is taken from the seed dates, so it holds the seeded group training.
        lanes.show(SeedDates.day("2026-12-15"))
        rule.setContent { CoachLanesScreen(lanes) {} }
        // The lanes list may be longer than the screen, so it is scrolled until the group name is
        // shown.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Дельфины 7–9"))
        rule.onNodeWithText("См").assertExists()
        // The mark must appear both alone and in the legend line that spells it out.
        rule.onNodeWithText("См — Смирнов Пётр").assertExists()
    }
}
