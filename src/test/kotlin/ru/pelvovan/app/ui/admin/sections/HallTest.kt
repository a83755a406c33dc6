/*
 * Tests HallViewModel and AdminHallScreen: nominations are added, renamed and dropped, titles are
 * awarded and removed, a season is exported as CSV, and seasons are stepped. Every view-model test
 * first waits for the board, because the actions read and replace it. Later waits usually require
 * loading to be over, so the reloaded board is the one read. The screen test drops its own
 * nomination through the view model before it ends.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.data.remote.NominationForm
import ru.pelvovan.app.ui.admin.AdminViewModel

@OptIn(ExperimentalTestApi::class)
class HallTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun nominationIsAddedAwardedAndTheTitleRemoved() {
        val vm = HallViewModel(signedIn().api)
        vm.state.await { it.board != null }
        vm.addNomination(NominationForm("fast", "Самый быстрый", "🏅"))
        // Waits until the reloaded board lists the new nomination by title, then takes it to get
        // its code.
        val nom = vm.state.await { s -> s.board?.nominations.orEmpty().any { it.title == "Самый быстрый" } && !s.loading }
            .board!!.nominations.first { it.title == "Самый быстрый" }
        // Candidates are loaded per nomination code and then filtered by it, since the list may
        // hold candidates of other nominations.
        vm.loadCandidates(nom.code)
        val candidate = vm.state.await { s -> s.candidates.any { it.nomination == nom.code } }.candidates.first { it.nomination == nom.code }
        vm.award(nom.code, nom.title, candidate.athleteId, candidate.name)
        val awarded = vm.state.await { s -> s.board?.titles.orEmpty().any { it.nomination == nom.code } && !s.loading }
        // The message names both the nomination title and the candidate's name.
        assertEquals("«Самый быстрый» присуждено: ${candidate.name}", awarded.message)
        val title = awarded.board!!.titles.first { it.nomination == nom.code }
        assertEquals(candidate.name, title.athleteName)
        vm.removeTitle(title.id)
        vm.state.await { s -> s.message == "Звание снято" && s.board!!.titles.none { it.id == title.id } }
    }

    @Test
    fun nominationCodedLikeTheBoardsOwnRowsIsShown() {
        val pool = signedIn()
        val vm = HallViewModel(pool.api)
        vm.state.await { it.board != null }
        // The code "end" is the case under test; its title Финиш is then sought in the screen.
        vm.addNomination(NominationForm("end", "Финиш"))
        vm.state.await { s -> s.board?.nominations.orEmpty().any { it.code == "end" } && !s.loading }
        rule.setContent {
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                AdminHallScreen(AdminViewModel(pool.api)) {}
            }
        }
        rule.waitUntilAtLeastOneExists(hasText("Изменить номинацию"), 10_000)
        // Scrolls the list to the new nomination; this fails if no node with that text exists,
        // which is the actual check.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Финиш", ignoreCase = true))
        // Drops the nomination again and waits until the board no longer lists it.
        vm.dropNomination("end")
        vm.state.await { s -> s.board?.nominations.orEmpty().none { it.code == "end" } }
    }

    @Test
    fun nominationIsRenamedAndDropped() {
        val vm = HallViewModel(signedIn().api)
        vm.state.await { it.board != null }
        vm.addNomination(NominationForm("renamed", "Старое имя"))
        val nom = vm.state.await { s -> s.board?.nominations.orEmpty().any { it.title == "Старое имя" } && !s.loading }
            .board!!.nominations.first { it.title == "Старое имя" }
        // The code stays the same and only the title changes.
        vm.editNomination(nom.code, NominationForm(nom.code, "Новое имя"))
        vm.state.await { s -> s.board?.nominations.orEmpty().any { it.code == nom.code && it.title == "Новое имя" } }
        vm.dropNomination(nom.code)
        vm.state.await { s -> s.message == "Номинация удалена" && s.board?.nominations.orEmpty().none { it.code == nom.code } }
    }

    @Test
    fun seasonCsvListsTheSeasonsTitles() {
        val vm = HallViewModel(signedIn().api)
        val season = vm.state.await { it.board != null }.board!!.season!!
        vm.exportSeason(season)
        val file = vm.state.await { it.viewing?.bytes != null }.viewing!!
        assertEquals("text/csv", file.mime)
        // The export is semicolon-separated with its header row first.
        assertTrue(file.bytes!!.decodeToString().startsWith("Номинация;Ребёнок;Звание"))
    }

    @Test
    fun seasonsStepBackAndForthKeepingTwoDigits() {
        // Stepping keeps the second year at two digits: 2009/10 back one is 2008/09, and 2026/27
        // forward one is 2027/28.
        assertEquals("2008/09", shiftSeason("2009/10", -1))
        assertEquals("2027/28", shiftSeason("2026/27", 1))
        val vm = HallViewModel(signedIn().api)
        val season = vm.state.await { it.board != null }.board!!.season!!
        // Opening the previous season loads a board labelled with that season.
        vm.openSeason(shiftSeason(season, -1))
        vm.state.await { it.board?.season == shiftSeason(season, -1) }
    }
}
