/*
 * Tests the admin news section through NewsViewModel and the BlogNewsPart screen, along with the
 * bold markup helpers shared by the editor and the site view. The view-model tests drive the
 * editor in order: startNew or startEdit opens it, the setters fill it, and publishDraft,
 * savePublished or saveAsDraft close it and reload the list. Because results arrive later, each
 * step waits on state.await before reading them. The UI test hosts the screen with the signed-in
 * pool as both LocalPool and view-model store owner. The remaining tests pin exact text and
 * selection offsets for toggleBold and the rendering functions.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Surface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.PickedFile

class BlogNewsTest {
    @get:Rule val rule = createComposeRule()

    /**
     * A real 8×6 image encoded as PNG by Skia, so the photo passes the JPEG/PNG type check and the
     * editor can produce a thumbnail bitmap for it; the non-null assertion holds only if encoding
     * returns data.
     */
    private val png = PickedFile("pool.png", "image/png", Surface.makeRasterN32Premul(8, 6).makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes)

    /**
     * Waits for a state that is not busy and lists an item with this title, then returns that item
     * from the same state.
     */
    private fun news(vm: NewsViewModel, title: String) =
        vm.state.await { s -> !s.busy && s.items.any { it.title == title } }.items.first { it.title == title }

    @Test
    fun editorWritesPublishesEditsTakesDownAndDeletes() {
        val vm = NewsViewModel(signedIn("editor").api)
        vm.startNew()
        vm.setTitle("Открытие сезона")
        vm.setBody("Вода **тёплая**.")
        vm.addPhoto(png)
        // After the editor holds one image, the thumbnail map must contain exactly one bitmap;
        // single() fails on zero or on several.
        assertNotNull(vm.state.await { it.editor?.images?.size == 1 }.thumbs.values.single().bitmap)
        vm.publishDraft()
        // Publishing closes the editor, so editor becomes null, and sets a message; the wait keys
        // on both.
        assertEquals("Опубликована — уже на сайте", vm.state.await { it.editor == null && it.message != null }.message)
        val item = news(vm, "Открытие сезона")
        assertTrue(item.published && item.images.size == 1 && item.authorName == "Елена Соколова")

        // Waits for the stored photo's thumbnail to load before changing the editor, so the
        // removal below acts on a fully opened item.
        vm.startEdit(item)
        vm.state.await { it.thumbs.containsKey(item.images[0].id) }
        vm.setTitle("Сезон открыт")
        vm.removePhoto(item.images[0].id)
        // Saving a published item keeps it published; the check below confirms the photo removal
        // was stored.
        vm.savePublished()
        val edited = news(vm, "Сезон открыт")
        assertTrue(edited.published && edited.images.isEmpty())

        vm.unpublish(edited.id)
        // Unpublishing leaves the item in the list as an unpublished draft rather than removing
        // it.
        vm.state.await { s -> s.message == "Снята с сайта, лежит в черновиках" && s.items.any { it.id == edited.id && !it.published } }
        vm.delete(edited.id)
        vm.state.await { s -> s.message == "Новость удалена" && s.items.none { it.id == edited.id } }
    }

    @Test
    fun checksStopBadDraftsAndFiles() {
        val vm = NewsViewModel(signedIn("editor").api)
        // Lets the first load finish before the editor is opened and then read without waiting.
        vm.state.await { !it.loading }
        vm.startNew()
        vm.setTitle("Да")
        // A two-letter title and an empty body fail the checks at once: the errors are read from
        // state.value with no wait, and the editor stays open.
        vm.saveAsDraft()
        val draft = vm.state.value.editor!!
        assertEquals("Заголовок — хотя бы три буквы", draft.titleError)
        assertEquals("Напишите текст новости", draft.bodyError)
        // A PDF is refused by its type, leaving the image list empty and uploading false.
        vm.addPhoto(PickedFile("plan.pdf", "application/pdf", "%PDF".toByteArray()))
        assertEquals("«plan.pdf»: для новости подходят фото JPEG или PNG", vm.state.await { it.message != null }.message)
        assertTrue(vm.state.value.editor!!.images.isEmpty() && !vm.state.value.uploading)
    }

    @Test
    fun publishedNewsSavedAsDraftLeavesTheSite() {
        val vm = NewsViewModel(signedIn("admin").api)
        vm.startNew()
        vm.setTitle("Санитарный день")
        vm.setBody("Бассейн закрыт.")
        vm.publishDraft()
        val item = news(vm, "Санитарный день")
        vm.startEdit(item)
        // Saving a published item as a draft takes it off the site, as both the message and the
        // unpublished list entry confirm.
        vm.saveAsDraft()
        assertEquals("Сохранено и снято с сайта", vm.state.await { it.editor == null && it.message != null }.message)
        vm.state.await { s -> s.items.any { it.id == item.id && !it.published } }
    }

    @Test
    fun previewShowsTheNewsAsOnTheSite() {
        val pool = signedIn("editor")
        rule.setContent {
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                BlogNewsPart(header = {}, onBack = {})
            }
        }
        rule.onNodeWithText("Новость").performClick()
        rule.waitForIdle()
        // The text fields in order: the title first, the body second.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Заплыв")
        fields[1].performTextInput("Старт в **десять** утра")
        rule.onNodeWithText("Предпросмотр").performClick()
        rule.onNodeWithText("так новость будет выглядеть на сайте").assertExists()
        rule.onNodeWithText("Старт в десять утра").assertExists()
        // No literal ** remains anywhere in the preview, because the markers are rendered as bold
        // rather than shown.
        assertEquals(0, rule.onAllNodesWithText("**", substring = true).fetchSemanticsNodes().size)
        rule.onNodeWithText("← Редактировать").performClick()
        rule.onNodeWithText("Предпросмотр").assertExists()
    }

    @Test
    fun boldButtonWrapsUnwrapsAndRefusesAcrossStars() {
        // Selecting "тёплая" at 5..11 wraps it; the returned selection 5..15 also spans the four
        // new marker characters.
        val on = toggleBold("вода тёплая", 5, 11)
        assertEquals(BoldEdit("вода **тёплая**", 5, 15), on)
        // A selection at 7..9 inside the bold word unwraps the whole pair.
        assertEquals("вода тёплая", toggleBold(on.text, 7, 9).text)
        // A caret inserts a sample to type over; a caret inside a pair unwraps it.
        assertEquals(BoldEdit("a**жирный текст**", 3, 15), toggleBold("a", 1, 1))
        assertEquals("ab", toggleBold("a**b**", 3, 3).text)
        // Surrounding spaces stay outside the markers, each line is wrapped on its own.
        assertEquals(" **a** \n**b**", toggleBold(" a \nb", 0, 5).text)
        // A mixed selection becomes wholly bold.
        assertEquals("**a b**", toggleBold("**a** b", 0, 7).text)
        // Stars beside the selection would swallow it: refused with a message.
        val blocked = toggleBold("**x", 2, 3)
        assertEquals("**x", blocked.text)
        assertNotNull(blocked.message)
        // A selection of spaces only is returned unchanged, with its selection kept.
        assertEquals(BoldEdit("   ", 0, 3), toggleBold("   ", 0, 3))
    }

    @Test
    fun boldMarkupRendersWithinOneLine() {
        assertEquals("x y z", newsPlainText("x **y** z"))
        // No bold across a line break or with a space just inside the stars.
        assertEquals("**a\nb**", newsPlainText("**a\nb**"))
        assertEquals("** a**", newsPlainText("** a**"))
        val text = newsBoldText("a **b** c")
        assertEquals("a b c", text.text)
        // The single span covers only index 2, the b in "a b c", since start until end is 2 until
        // 3.
        assertEquals(2..2, text.spanStyles.single().let { it.start until it.end })
        val render = BoldRender("a**b**")
        assertEquals("ab", render.plain)
        // There is one flag per plain character: a is not bold, b is.
        assertTrue(render.bold.contentEquals(booleanArrayOf(false, true)))
        // Paragraphs are split on blank lines of any count, CRLF included; each is trimmed, and
        // empty ones are dropped.
        assertEquals(listOf("Абзац один", "Два"), newsParagraphs("Абзац один\r\n\r\n\n  Два  \n"))
    }
}
