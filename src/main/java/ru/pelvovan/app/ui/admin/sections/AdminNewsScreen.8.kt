package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

// the **bold** markup delimiter
private const val BOLD = "**"

// Human-readable size: whole kilobytes rounded up below 1 MB, otherwise megabytes with one decimal.
private fun fileSize(bytes: Long): String =
    if (bytes < 1024L * 1024) "${(bytes + 1023) / 1024} КБ"
    else {
        // Rounds to the nearest tenth of a megabyte by adding half a megabyte first. For example,
        // 1,572,864 bytes gives 16,252,928 / 1,048,576 = 15, which prints as "1,5 МБ".
        val tenths = (bytes * 10 + 512L * 1024) / (1024L * 1024)
        "${tenths / 10},${tenths % 10} МБ"
    }

// The characters JavaScript's String.trim treats as white space.
private fun isJsSpace(char: Char): Boolean = when (char) {
    '\t', '\n', '\u000B', '\u000C', '\r', ' ', '\u00A0', '\u1680', '\u2028', '\u2029',
    '\u202F', '\u205F', '\u3000', '\uFEFF' -> true
    else -> char in '\u2000'..'\u200A'
}

// Splits a news body into paragraphs at blank lines; line endings are normalized,
// each paragraph is trimmed and empty ones are dropped.
internal fun newsParagraphs(body: String): List<String> =
    body.replace("\r\n?".toRegex(), "\n")
        .trim()
        .split("\n[ \t]*\n+".toRegex())
        .map { it.trim() }
        .filter { it.isNotEmpty() }

// Renders one paragraph, showing each **...** span bold without its markers.
internal fun newsBoldText(paragraph: String): AnnotatedString {
    val out = AnnotatedString.Builder()
    var last = 0
    for (m in NEWS_BOLD.findAll(paragraph)) {
        out.append(paragraph.substring(last, m.range.first))
        out.withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(m.groupValues[1]) }
        // range.last is inclusive.
        last = m.range.last + 1
    }
    out.append(paragraph.substring(last))
    return out.toAnnotatedString()
}

// The body with the bold markers removed.
internal fun newsPlainText(body: String): String = NEWS_BOLD.replace(body, "\$1")

// Toggles bold markup for the selection, or around the caret when nothing is selected.
internal fun toggleBold(text: String, selectionStart: Int, selectionEnd: Int): BoldEdit {
    val noChange = BoldEdit(text, selectionStart, selectionEnd)
    val now = BoldRender(text)
    var lo = minOf(selectionStart, selectionEnd).coerceIn(0, text.length)
    var hi = maxOf(selectionStart, selectionEnd).coerceIn(0, text.length)
    if (lo == hi) {
        // a caret strictly inside a bold pair unwraps that pair
        val whole = now.pairs.firstOrNull { lo > it.first && lo < it.last + 1 }
        if (whole != null) {
            val openAt = whole.first; val closeEnd = whole.last + 1
            val want = now.bold.copyOf()
            for (i in (openAt + BOLD.length) until (closeEnd - BOLD.length))
                want[now.plainIndex[i]] = false
            // A caret in the opening marker moves to where the text starts, and one in the closing
            // marker moves to where the text ends. Otherwise it shifts left by one marker length.
            val where = when {
                lo <= openAt + BOLD.length -> openAt
                lo >= closeEnd - BOLD.length -> closeEnd - 2 * BOLD.length
                else -> lo - BOLD.length
            }
            val unwrapped = text.substring(openAt + BOLD.length, closeEnd - BOLD.length)
            val next = text.replaceRange(openAt, closeEnd, unwrapped).toString()
            return toggleBoldApply(noChange, text, next, where, where, now.plain, want)
        }
        // otherwise insert **placeholder** at the cursor and select the word for typing.
        val p = (0 until lo).count { now.plainIndex[it] >= 0 }
        val word = "жирный текст"
        val wantPlain = now.plain.substring(0, p) + word + now.plain.substring(p)
        val want = BooleanArray(wantPlain.length) { i ->
            when {
                i < p -> now.bold[i]; i < p + word.length -> true; else -> now.bold[i - word.length]
            }
        }
        val next = text.substring(0, lo) + "$BOLD$word$BOLD" + text.substring(lo)
        return toggleBoldApply(
            noChange, text, next,
            lo + BOLD.length, lo + BOLD.length + word.length, wantPlain, want,
        )
    }
    // expand the selection to the whole bold pairs it touches
    for (m in now.pairs)
        // Growing the selection to whole pairs keeps it from splitting a marker or a pair.
        if (m.first < hi && lo < m.last + 1) { lo = minOf(lo, m.first); hi = maxOf(hi, m.last + 1) }
    // White space is left out, so a selection of only white space changes nothing and does not
    // affect the bold-or-not decision.
    val sel = (lo until hi).filter { now.plainIndex[it] >= 0 && !isJsSpace(text[it]) }.map { now.plainIndex[it] }
    if (sel.isEmpty()) return noChange
    // the selected text without its markers
    val raw = (lo until hi).filter { now.plainIndex[it] >= 0 }.map { text[it] }.joinToString("")
    // Bold is removed only if every selected visible character is bold. A mixed selection becomes
    // fully bold.
    val removing = sel.all { now.bold[it] }
    val want = now.bold.copyOf().also { for (i in sel) it[i] = !removing }
    val rebuilt = if (removing) raw else raw.split('\n').joinToString("\n") { line ->
        // wrap each line's text in markers, leaving its surrounding white space outside
        val lead = line.takeWhile { isJsSpace(it) }
        val core = line.substring(lead.length).dropLastWhile { isJsSpace(it) }
        if (core.isEmpty()) line
        else lead + "$BOLD$core$BOLD" + line.substring(lead.length + core.length)
    }
    return toggleBoldApply(noChange, text, text.replaceRange(lo, hi, rebuilt).toString(), lo, lo + rebuilt.length, now.plain, want)
}

// Re-renders the edited text and rejects the edit unless it shows exactly the wanted plain text
// and bold, or when it grows the body past the length limit.
private fun toggleBoldApply(
    noChange: BoldEdit, text: String, next: String, start: Int, end: Int,
    wantPlain: String, wantBold: BooleanArray,
): BoldEdit {
    val got = BoldRender(next)
    // White space is exempt from the bold check because the markers are kept outside surrounding
    // white space.
    val same = got.plain == wantPlain && wantPlain.indices.all { isJsSpace(wantPlain[it]) || got.bold[it] == wantBold[it] }
    if (!same)
        return noChange.copy(error = "Жирным это не сделать: мешают звёздочки рядом. Выделите текст без них")
    // Only an edit that makes an over-limit body longer is refused, so unwrapping still works on a
    // long body.
    if (next.length > 20_000 && next.length > text.length)
        return noChange.copy(error = "Текст новости не больше 20 000 символов")
    return BoldEdit(next, start, end)
}
