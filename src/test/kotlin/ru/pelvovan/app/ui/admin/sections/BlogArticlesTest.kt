/*
 * Covers the blog editor in PoolSettingsViewModel: articles are written, edited, reordered and
 * deleted, and rubrics are added, renamed, moved, removed and restored. It also runs two screen
 * flows through the whole app and checks the pure markup helpers. The model tests use
 * signedIn("editor") and wait through state.await: said waits for an info message once saving is
 * over, and added saves a new article and returns the id reported in articleDone. Only
 * newArticleIsWrittenAndSavedFromTheScreen starts its own PoolServer, and it stops that server in
 * finally.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.showApp
import ru.pelvovan.server.PoolServer
import ru.pelvovan.app.data.remote.PoolArticleBlock
import ru.pelvovan.app.data.remote.PoolArticleRequest
import ru.pelvovan.app.data.remote.rubricIdJson

class BlogArticlesTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Every request has the same summary and one paragraph block containing bold markup; a given
     * rubric is passed through rubricIdJson.
     */
    private fun article(title: String, rubric: String? = null) =
        PoolArticleRequest(title, "Коротко", null, listOf(PoolArticleBlock("p", text = "Вода — это **сила**")), true, rubricIdJson(rubric))

    /**
     * The wait also requires saving to be over, so a save still in progress never satisfies it.
     */
    private fun PoolSettingsViewModel.said(text: String) = state.await { !it.saving && it.info == text }

    private fun PoolSettingsViewModel.added(title: String): String {
        saveArticle(null, article(title))
        // The wait needs both articleDone.to and the title in the loaded list, so the returned id
        // belongs to an article the list already shows.
        return state.await { it.articleDone?.to != null && it.articles?.items.orEmpty().any { a -> a.title == title } }.articleDone!!.to!!
    }

    @Test
    fun articleIsWrittenEditedReorderedAndDeleted() {
        val vm = PoolSettingsViewModel(signedIn("editor").api)
        val first = vm.added("Зачем плавание")
        // The first done marker is handed back before the second save, so the second added reads
        // the new article's id and not the first one's.
        vm.articleDoneTaken(vm.state.value.articleDone!!)
        val second = vm.added("Осанка")
        // Saving with an existing id edits that article; the title changes while the paragraph
        // stays the same, as openArticle then shows.
        vm.saveArticle(first, article("Зачем ребёнку плавание"))
        vm.said("Статья сохранена")
        vm.openArticle(first)
        assertEquals("Вода — это **сила**", vm.state.await { it.article?.title == "Зачем ребёнку плавание" }.article!!.blocks.single().text)

        // The first wait reads the model's order right after the move; the second reads the list
        // reloaded from the server, so the new order was stored.
        vm.moveArticle(second, -1, listOf(first, second))
        vm.state.await { s -> s.articles!!.items.map { it.id }.let { it.indexOf(second) < it.indexOf(first) } }
        vm.loadArticles()
        // The range 0 until indexOf(first) also requires second to be present, because a missing
        // id gives -1.
        vm.state.await { s -> s.articles!!.items.map { it.id }.let { it.indexOf(second) in 0 until it.indexOf(first) } }

        // The deletion is checked twice: once by the info message and once by the id's absence
        // from the list.
        vm.deleteArticle(first)
        vm.said("Статья удалена")
        vm.state.await { s -> s.articles!!.items.none { it.id == first } }
    }

    @Test
    fun rubricsAreAddedRenamedRemovedRestoredAndReordered() {
        val vm = PoolSettingsViewModel(signedIn("editor").api)
        vm.loadRubrics()
        vm.addRubric("Соревнования") {}
        vm.said("Рубрика «Соревнования» добавлена")
        val id = vm.state.value.rubrics!!.items.first { it.title == "Соревнования" }.id
        // The new name is passed with spaces around it, and the message quotes it trimmed as
        // «Старты».
        vm.renameRubric(id, " Старты ") {}
        vm.said("Рубрика теперь называется «Старты»")
        vm.addRubric("Здоровье") {}
        vm.said("Рубрика «Здоровье» добавлена")
        // Moving «Здоровье» by -1 puts it before «Старты»; loadRubrics reads the order back from
        // the server for the wait.
        vm.moveRubric(vm.state.value.rubrics!!.items.first { it.title == "Здоровье" }.id, -1)
        vm.loadRubrics()
        vm.state.await { s -> s.rubrics!!.items.map { it.title }.let { it.indexOf("Здоровье") in 0 until it.indexOf("Старты") } }

        // A rubric with articles is only taken off the list; its articles go on without it.
        vm.saveArticle(null, article("Первые старты", id))
        vm.said("Статья добавлена")
        vm.removeRubric(id, "Старты") {}
        vm.said("Рубрика «Старты» убрана из списка. Статьи в ней остались: 1")
        // The article stays listed with its rubric marked inactive, and the rubric itself stays in
        // the list with active set to false.
        val row = vm.state.await { s -> s.articles?.items.orEmpty().any { it.title == "Первые старты" && it.rubric?.active == false } }
        assertFalse(row.rubrics!!.items.first { it.id == id }.active)
        vm.restoreRubric(id)
        vm.said("Рубрика «Старты» вернулась — в конце списка")
        // A restored rubric comes back as the last active one.
        assertTrue(vm.state.value.rubrics!!.items.last { it.active }.id == id)

        // An empty rubric is deleted for good; its title then makes a new one.
        val health = vm.state.value.rubrics!!.items.first { it.title == "Здоровье" }.id
        vm.removeRubric(health, "Здоровье") {}
        vm.said("Рубрика «Здоровье» удалена")
        // Unlike the rubric that has an article, this one leaves the list entirely.
        assertTrue(vm.state.value.rubrics!!.items.none { it.id == health })
    }

    @Test
    fun editorReachesTheBlogFromHome() {
        // «Блог» is clicked without a wait, and the blog screen must show its subtitle and a
        // «Новость» action.
        rule.showApp(signedIn("editor"))
        rule.onNodeWithText("Блог").performClick()
        rule.onNodeWithText("новости и статьи на сайте клуба").assertExists()
        rule.onNodeWithText("Новость").assertExists()
    }

    /**
     * Polls for up to ten seconds until at least one node carries the exact text;
     * waitUntilAtLeastOneExists would need an experimental opt-in, which this class does not have.
     */
    private fun shown(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun newArticleIsWrittenAndSavedFromTheScreen() {
        val own = PoolServer.start()
        try {
            val pool = TestPool.newPool(base = own.baseUrl).also { runBlocking { it.signIn("editor") } }
            rule.showApp(pool)
            shown("Блог")
            rule.onNodeWithText("Блог").performClick()
            rule.onNodeWithText("Статьи").performClick()
            shown("Новая статья")
            rule.onNodeWithText("Новая статья").performClick()
            // The first text field receives the title; onFirst takes the first «Добавить статью»
            // node, so a second node with the same text does not make the lookup fail.
            rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Плавание и сон")
            rule.onAllNodesWithText("Добавить статью").onFirst().performClick()
            // Saved, the editor re-opens on the article's new id.
            shown("Удалить статью")
        } finally {
            // finally stops the server even when a wait times out.
            own.stop()
        }
    }

    @Test
    fun articleMarkupTogglesBoldItalicAndLinks() {
        // The range 2 to 3 is the «b» in «a b c»; the start and end of the returned MarkEdit point
        // at the wrapped text, so passing them back unwraps it.
        val bold = toggleMark("a b c", 2, 3, "**")
        assertEquals("a **b** c", bold.text)
        assertEquals("a b c", toggleMark(bold.text, bold.start, bold.end, "**").text)
        // A single * marks italic in the same way.
        assertEquals("a *b* c", toggleMark("a b c", 2, 3, "*").text)
        // A caret gets an empty pair to type into; the same press on an empty pair takes it away.
        assertEquals(MarkEdit("a****b", 3, 3), toggleMark("ab", 1, 1, "**"))
        assertEquals(MarkEdit("ab", 1, 1), toggleMark("a****b", 3, 3, "**"))
        // articleInline drops the markers and keeps the plain text «a b».
        assertEquals("a b", articleInline("**a** *b*").text)
        // linkUrl trims a bare host and adds an https scheme to it; it returns null for mailto:x
        // and for localhost.
        assertEquals("https://pool.ru", linkUrl(" pool.ru "))
        assertNull(linkUrl("mailto:x"))
        assertNull(linkUrl("localhost"))
        // linkLabel turns square brackets into round ones and folds the line break and the space
        // after it into one space.
        assertEquals("a (b) c", linkLabel("a [b]\n c"))
    }
}
