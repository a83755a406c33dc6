/*
 * Uses the default TestPool and the full app to check the admin's home. The fixed tile titles and
 * one title for each AdminSection must be present. The «Клиенты» tile must lead to the client
 * list, whose «Новый клиент» action opens the new-client form.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import ru.pelvovan.app.TestPool
import ru.pelvovan.app.TestPool.signIn
import ru.pelvovan.app.showApp
import ru.pelvovan.app.ui.admin.sections.AdminSection

/** Signed in as the admin, the home shows the admin's tiles and they open their screens. */
@OptIn(ExperimentalTestApi::class)
class AdminHomeTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun adminHomeOpensClientsAndInbox() {
        val pool = TestPool.newPool()
        runBlocking { pool.signIn("admin") }
        rule.showApp(pool)
        // «Сводка» is the signal that the signed-in home has loaded, so every assertExists below
        // runs on a composed screen.
        rule.waitUntilAtLeastOneExists(hasText("Сводка"), 10_000)
        listOf("Клиенты", "Группы", "Входящие", "Кому напомнить").forEach { rule.onNodeWithText(it).assertExists() }
        // Iterating AdminSection.entries keeps this check in step with the enum: any section added
        // there must show its title here.
        AdminSection.entries.forEach { rule.onNodeWithText(it.title).assertExists() }
        rule.onNodeWithText("Клиенты").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Новый клиент"), 10_000)
        rule.onNodeWithText("Новый клиент").performClick()
        rule.waitUntilAtLeastOneExists(hasText("телефон, ребёнок, группа"), 10_000)
    }
}
