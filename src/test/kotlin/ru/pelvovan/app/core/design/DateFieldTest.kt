/*
 * Drives DateField through its picker. The field shows its ISO value as day.month.year text, and a
 * click opens the picker. A day cell is picked and «Готово» confirms it, after which the new ISO
 * value reaches the callback and the field shows it again.
 */
package ru.pelvovan.app.core.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class DateFieldTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun pickedDateIsShownAndHandedOnAsIso() {
        var iso by mutableStateOf("2026-03-05")
        rule.setContent { PoolTheme { DateField(iso, { iso = it }, "Дата рождения") } }
        rule.onNodeWithText("05.03.2026").performClick()
        // The day cell reads as the whole date («Tuesday, March 10, 2026»).
        rule.onNodeWithText(" 10", substring = true).performClick()
        rule.onNodeWithText("Готово").performClick()
        assertEquals("2026-03-10", iso)
        rule.onNodeWithText("10.03.2026").assertExists()
        // shownToIso also accepts surrounding spaces and a month written without a leading zero.
        assertEquals("2026-03-10", shownToIso(" 10.3.2026 "))
    }
}
