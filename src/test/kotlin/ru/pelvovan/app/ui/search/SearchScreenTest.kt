/*
 * Renders SearchScreen on its own, under the locals the app provides, and drives it by typing a
 * query and clicking a hit.
 */
package ru.pelvovan.app.ui.search

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.data.remote.SearchHit

@OptIn(ExperimentalTestApi::class)
class SearchScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /** A typed question shows the found rows; a picked row goes to the role's jump and becomes a recent search. */
    @Test
    fun typedQueryShowsHitsAndAPickIsRemembered() {
        val pool = TestPool.newPool().also { runBlocking { it.signIn("accountant") } }
        var picked: SearchHit? = null
        rule.setContent {
            // The pool serves both as LocalPool and as the ViewModelStoreOwner that holds the
            // screen's view models.
            CompositionLocalProvider(LocalPool provides pool, LocalViewModelStoreOwner provides pool) {
                // remember keeps one view model across recompositions.
                val vm = androidx.compose.runtime.remember { SearchViewModel(pool.api, pool.session, "accountant") }
                SearchScreen(vm, "accountant", {}, { picked = it }, {})
            }
        }
        rule.onNodeWithText("Фамилия, телефон, раздел или вопрос").performTextInput("оплаты")
        rule.waitUntilAtLeastOneExists(hasText("Оплаты"), 10_000)
        rule.onNodeWithText("Оплаты").performClick()
        // The pick callback received the hit, and that hit's target points at the money tab.
        assertEquals("money", picked!!.target.tab)
        // recentSearches suspends, so it runs blocking inside the poll; a null result counts as
        // not saved yet.
        rule.waitUntil(10_000) { runBlocking { pool.session.recentSearches() }?.contains("оплаты") == true }
    }
}
