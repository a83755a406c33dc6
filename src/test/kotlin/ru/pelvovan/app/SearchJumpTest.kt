/*
 * Checks the staff search. Two UI tests show PoolApp for admin and support, type a query into the
 * search section and click a hit to see where it leads. The third test calls each role's jump
 * function directly with hand-built hits and a recording Go. It compares, in call order, which
 * section, toast, profile or tab each target kind reaches. Tiles are plain titles with no-op
 * actions, since Go.open records only the title.
 */
package ru.pelvovan.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.data.remote.SearchHit
import ru.pelvovan.app.data.remote.SearchTarget
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_tray
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.coach.CoachRequestsViewModel
import ru.pelvovan.app.ui.coach.CoachViewModel

/** Search from the staff homes: a picked hit goes through the role's jump in SearchJump.kt. */
@OptIn(ExperimentalTestApi::class)
class SearchJumpTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun adminSearchesAPageAndTheHitOpensItsSection() {
        rule.showApp(TestPool.newPool().apply { runBlocking { signIn("admin") } })
        rule.waitUntilAtLeastOneExists(hasText(SEARCH_TITLE), 10_000)
        rule.onNodeWithText(SEARCH_TITLE).performScrollTo().performClick()
        // The search field is found by its placeholder text.
        rule.onNodeWithText("Фамилия, телефон, раздел или вопрос").performTextInput("журнал")
        rule.waitUntilAtLeastOneExists(hasText("Журнал"), 10_000)
        rule.onNodeWithText("Журнал").performClick()
        // The hit shown as "Журнал" opens the section whose title is "Журнал действий".
        rule.waitUntilAtLeastOneExists(hasText("Журнал действий"), 10_000)
    }

    @Test
    fun supportsHitOnAPersonOpensTheAccountDialog() {
        rule.showApp(TestPool.newPool().apply { runBlocking { signIn("support") } })
        rule.waitUntilAtLeastOneExists(hasText(SEARCH_TITLE), 10_000)
        rule.onNodeWithText(SEARCH_TITLE).performScrollTo().performClick()
        rule.onNodeWithText("Фамилия, телефон, раздел или вопрос").performTextInput("Морозов")
        rule.waitUntilAtLeastOneExists(hasText("Морозов Сергей"), 10_000)
        rule.onNodeWithText("Морозов Сергей").performClick()
        // A person hit opens the reset-password dialog titled with that person's name.
        rule.waitUntilAtLeastOneExists(hasText("Сбросить пароль: Морозов Сергей"), 10_000)
    }

    /** What each go receives: the opened section's title, the toasts, the profile and tab jumps. */
    private class Go : SearchGo {
        /**
         * Each go call appends here in order, so one list comparison checks a whole sequence of
         * jumps.
         */
        val got = mutableListOf<String>()
        override fun open(section: Section) { got += section.title }
        override val toast: (String) -> Unit = { got += "toast" }
        override fun profile() { got += "profile" }
        override fun tab(index: Int) { got += "tab $index" }
    }

    private fun tiles(vararg titles: String) = titles.map { Section(it, Res.drawable.ic_tray) {} }

    /**
     * Every hit has the same title. Only the target's kind, tab and part and the subtitle change
     * the jump.
     */
    private fun hit(kind: String, tab: String? = null, part: String? = null, subtitle: String? = null) =
        SearchHit("Иванова Анна", subtitle, target = SearchTarget(part = part, kind = kind, tab = tab))

    @Test
    fun eachRolesJumpOpensItsTileAndFallsBackToAToast() {
        val vm = AdminViewModel(TestPool.newPool().apply { runBlocking { signIn("admin") } }.api)
        val staff = tiles("Сводка", "Тренеры", "Журнал действий")
        val go = Go()
        listOf(hit("staff"), hit("page"), hit("tab", "journal"), hit("profile"), hit("tab", "sauna"), hit("news"))
            .forEach { staffSearchJump(it, vm, staff, owner = false, go = go) }
        // In order: staff opens Тренеры, page opens Сводка, tab journal opens Журнал действий,
        // profile calls profile, and both tab sauna and news fall back to a toast.
        assertEquals(listOf("Тренеры", "Сводка", "Журнал действий", "profile", "toast", "toast"), go.got)
        // A finished certificate opens the inbox's archive, rejected only by the subtitle's word.
        staffSearchJump(hit("certificate", part = "done", subtitle = "справка отклонена"), vm, staff, false, go)
        // Входящие is opened even though it is not among the given tiles. The subtitle's
        // "отклонена" sets the archive filter to rejected.
        assertEquals("Входящие" to "rejected", go.got.last() to vm.state.value.archiveStatus)
        staffSearchJump(hit("certificate", part = "done"), vm, staff, false, go)
        // The same hit without that subtitle switches the archive on with the approved filter.
        assertEquals(true to "approved", vm.state.value.archiveMode to vm.state.value.archiveStatus)

        val other = Go()
        accountantSearchJump(hit("tab", "messages"), tiles("Уведомления", "Бухгалтерия"), other)
        accountantSearchJump(hit("athlete"), tiles("Уведомления", "Бухгалтерия"), other)
        supportSearchJump(hit("tab", "messages"), ru.pelvovan.app.ui.support.SupportViewModel(vm.api), tiles("Уведомления"), other)
        editorSearchJump(hit("tab", "news", part = "articles"), tiles("Блог"), other)
        editorSearchJump(hit("group"), tiles("Блог"), other)
        val coach = TestPool.newPool().apply { runBlocking { signIn("coach") } }
        val coachVm = CoachViewModel(coach.api, coach.session, coach.marks, coach.shifts)
        listOf(hit("tab", "today"), hit("request")).forEach {
            coachSearchJump(it, coachVm, CoachRequestsViewModel(coach.api), tiles("Добавить ребёнка"), other)
        }
        // In order: the accountant's messages tab and athlete hits go to Уведомления and
        // Бухгалтерия, and support's messages tab goes to Уведомления. The editor's news tab on
        // articles opens Блог while a group hit toasts. The coach's today tab jumps to tab 1 and a
        // request opens Добавить ребёнка.
        assertEquals(listOf("Уведомления", "Бухгалтерия", "Уведомления", "Блог", "toast", "tab 1", "Добавить ребёнка"), other.got)
    }
}
