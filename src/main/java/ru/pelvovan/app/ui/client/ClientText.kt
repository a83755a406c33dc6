/*
 * Provides small composables shared by the client screens, styled with the app's design tokens,
 * plus plain string helpers that build Russian text. The composables hold no state except
 * ExpandableRow. ExpandableRow keeps its open flag in remember, so each row starts closed and
 * forgets being open once it leaves composition. The string helpers format a timestamp relative to
 * today, put a child's first name into the accusative or genitive case by looking at its last
 * letters, and build fixed notices and drafts from their arguments.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral100
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.core.design.poolDate
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Athlete

// Общие мелочи экранов клиента: текст диалога, примечание, ошибка экрана, падежи имён.

/** Текст в теле диалога. */
@Composable
fun DialogText(text: String, color: Color = ink) {
    Text(text, color = color, fontSize = 14.5.sp, lineHeight = 20.sp)
}

/** Мелкое примечание под строкой. */
@Composable
fun NoteText(text: String, color: Color = neutral700) {
    Text(text, color = color, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp))
}

/** Квадратная кнопка со значком (скрепка, отправка). */
@Composable
fun IconSquare(onClick: () -> Unit, enabled: Boolean, busy: Boolean, icon: @Composable () -> Unit) {
    // A fixed 44 dp tile. Clicks are ignored while busy even if enabled is true, so a second send
    // cannot start while one is running.
    Box(
        Modifier.size(44.dp).clip(RoundedCornerShape(poolCornerSmall)).background(neutral100)
            .clickable(enabled = enabled && !busy, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { icon() }
}

/** Ошибка экрана строкой под заголовком; null — ничего. */
@Composable
fun ScreenError(error: String?) {
    // A null error emits nothing, so callers can pass the state's error field straight in without
    // a check.
    error ?: return
    Text(
        error,
        color = magenta700,
        fontSize = 14.sp,
        lineHeight = 19.sp,
        modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 6.dp),
    )
}

/** Раскрывающаяся строка: заголовок и значение, по нажатию — [content]. */
@Composable
fun ExpandableRow(title: String, value: String, content: @Composable () -> Unit) {
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 7.dp)) {
        // The whole header row is the tap target. Each tap flips open, and the content below is
        // composed only while open is true.
        Row(Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 6.dp)) {
            Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(value, color = neutral700, fontSize = 14.sp)
        }
        if (open) content()
    }
}

/** «18:30» сегодня, иначе «9 мая, 18:30». */
fun shortDayTime(value: String): String =
    if (poolDate(value) == today()) formatTime(value) else "${formatDate(value)}, ${formatTime(value)}"

/** Имя в винительном падеже: «видит Машу», «видит Петра». */
fun nameAccusative(name: String): String {
    // Trims first so trailing spaces do not hide the ending, then looks only at the final letter.
    // For example, "Маша" → "Машу", "Катя" → "Катю", "Андрей" → "Андрея" and "Иван" → "Ивана".
    val n = name.trim()
    return when {
        // A blank name falls back to a generic word. This also keeps last() below from running on
        // an empty string.
        n.isEmpty() -> "ребёнка"
        n.endsWith("а") -> n.dropLast(1) + "у"
        n.endsWith("я") -> n.dropLast(1) + "ю"
        n.endsWith("й") || n.endsWith("ь") -> n.dropLast(1) + "я"
        // Only the listed consonants get "а". Names ending in any other letter reach the else
        // branch and come back unchanged.
        n.last() in "бвгджзклмнпрстфхцчшщ" -> n + "а"
        else -> n
    }
}

/** Имя в родительном падеже: «нет Маши», «нет Петра». */
fun nameGenitive(name: String): String {
    // Uses the same letter checks as the accusative form. For example, "Маша" → "Маши", "Анна" →
    // "Анны", "Катя" → "Кати" and "Игорь" → "Игоря".
    val n = name.trim()
    return when {
        n.isEmpty() -> "ребёнка"
        // After г, к, х, ж, ш, щ or ч the ending is "и", otherwise "ы", so "Ольга" → "Ольги" but
        // "Анна" → "Анны". lastOrNull covers the one-letter name "а", which gets "ы".
        n.endsWith("а") -> n.dropLast(1) + if (n.dropLast(1).lastOrNull()?.let { it in "гкхжшщч" } == true) "и" else "ы"
        n.endsWith("я") -> n.dropLast(1) + "и"
        n.endsWith("й") || n.endsWith("ь") -> n.dropLast(1) + "я"
        n.last() in "бвгджзклмнпрстфхцчшщ" -> n + "а"
        else -> n
    }
}

/** Подтверждение ответа о съёмке. */
fun consentSavedText(consent: Boolean): String =
    if (consent) "Спасибо: тренер сможет присылать вам снимки с тренировок."
    else "Записали отказ: ребёнок не попадёт на снимки."

/** Черновик письма администратору об отработке. */
fun makeupAskPrefill(athlete: Athlete?): String? =
    athlete?.let { "Здравствуйте! Хотим отработать пропущенное занятие: ${it.fullName}. Когда можно прийти?" }
