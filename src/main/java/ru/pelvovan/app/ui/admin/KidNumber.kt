package ru.pelvovan.app.ui.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.neutral700

/** «№ 42» / null, если номер не задан (null или не больше 0). */
fun kidNoText(no: Int?): String? = no?.takeIf { it > 0 }?.let { "№\u00A0$it" }

/**
 * «Имя Отчество». Идемпотентно: отчество не дописывается, если строка уже им
 * заканчивается или совпадает с ним; пустое отчество — имя возвращается как есть.
 */
fun kidFullName(name: String, middle: String?): String {
    // Null or blank middle name returns `name` untrimmed. The `return` exits the whole function
    // from inside the inline `ifEmpty` lambda.
    val m = middle?.trim().orEmpty().ifEmpty { return name }
    val n = name.trim()
    // The leading space makes only a whole trailing word count. ("Петя Иванович", "иванович")
    // stays "Петя Иванович", but "Петяиванович" would get the middle name appended.
    return if (n.endsWith(" $m", ignoreCase = true) || n.equals(m, ignoreCase = true)) n
    else "$n $m"
}

/**
 * Запрос номера ученика: маркер («№», «#», «n», «no», «л/с», «лицевой счёт» и т. п.),
 * необязательное двоеточие и ровно пять цифр номера.
 */
private val KID_NO_QUERY =
    Regex("(?:№|#|n|no\\.?|л\\s*[/.\\\\]?\\s*с\\.?|лиц(?:евой)?\\.?\\s*сч(?:[её]т)?\\.?)\\s*:?\\s*(\\d{5})")

/** Номер из запроса с маркером, иначе сам запрос без крайних пробелов. */
fun kidNoQuery(query: String): String {
    val q = query.trim()
    // Markers match in any case because the query is lowercased first. "Л/С: 01234" gives "01234".
    // Without a match, the trimmed query is returned in its own case.
    return KID_NO_QUERY.matchEntire(q.lowercase())?.groupValues?.get(1) ?: q
}

/** Извлечённый из запроса номер ученика, либо null если номера вытащить не вышло. */
fun kidNoAsked(query: String): String? {
    // Same match as kidNoQuery, but null instead of the query, so a bare "01234" without a marker
    // gives null.
    return KID_NO_QUERY.matchEntire(query.trim().lowercase())?.groupValues?.get(1)
}

/**
 * Имя ученика с серым номером после него. Номер рендерим
 * noSize (по умолчанию 12.5sp) + neutral700. Стиль самого имени
 * (размер/вес/цвет/высота строки) задаётся параметрами.
 */
@Composable
fun KidNameText(
    name: String,
    no: Int?,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    fontSize: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    color: Color = Color.Unspecified,
    noSize: TextUnit = 12.5.sp,
) {
    val nt = kidNoText(no)
    val text = buildAnnotatedString {
        append(name)
        if (nt != null) {
            append(' ')
            // Normal weight and style are set explicitly so the number is not bold or italic when
            // the name is.
            withStyle(
                SpanStyle(
                    color = neutral700,
                    fontSize = noSize,
                    fontWeight = FontWeight.Normal,
                    fontStyle = FontStyle.Normal,
                ),
            ) { append(nt) }
        }
    }
    Text(
        text,
        modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        lineHeight = lineHeight,
        style = style,
    )
}
