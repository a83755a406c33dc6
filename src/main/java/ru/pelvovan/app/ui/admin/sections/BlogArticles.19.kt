package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import ru.pelvovan.app.core.design.cyan700

private fun AnnotatedString.Builder.appendInline(text: String, depth: Int) {
    // Past depth 3 the rest is appended as plain text, so deeper markers stay literal. markSpans
    // stops at the same depth, so its offsets match what is rendered.
    if (depth > 3) {
        append(text)
        return
    }
    var last = 0
    for (m in INLINE.findAll(text)) {
        // Text between matches is copied unchanged; only the matched spans are styled.
        append(text.substring(last, m.range.first))
        val g = m.groupValues
        when {
            g[1].isNotEmpty() -> withLink(
                LinkAnnotation.Url(
                    g[2],
                    TextLinkStyles(SpanStyle(color = cyan700, textDecoration = TextDecoration.Underline)),
                ),
            ) { appendInline(g[1], depth + 1) }
            g[3].isNotEmpty() -> withStyle(
                SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic),
            ) { appendInline(g[3], depth + 1) }
            g[4].isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                appendInline(g[4], depth + 1)
            }
            else -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                appendInline(g[5], depth + 1)
            }
        }
        // range.last is inclusive, hence the +1.
        last = m.range.last + 1
    }
    append(text.substring(last))
}

/** Walks [text] the same way [appendInline] does, recording each inline mark, links included (see [MarkSpan]). */
private fun markSpans(
    text: String,
    offset: Int = 0,
    depth: Int = 0,
    out: MutableList<MarkSpan> = mutableListOf(),
): List<MarkSpan> {
    if (depth > 3) return out
    for (m in INLINE.findAll(text)) {
        val g = m.groupValues
        val (stars, inner) = when {
            g[1].isNotEmpty() -> 0 to g[1]
            g[3].isNotEmpty() -> 3 to g[3]
            g[4].isNotEmpty() -> 2 to g[4]
            else -> 1 to g[5]
        }
        val start = offset + m.range.first
        // A link's text starts one character after its start, hence the minimum of 1. For stars,
        // the marker width is skipped. For example, "**ab**" at 0 gives innerStart 2, innerEnd 4,
        // end 6.
        val innerStart = start + stars.coerceAtLeast(1)
        out += MarkSpan(start, innerStart, innerStart + inner.length, offset + m.range.last + 1, stars, depth)
        markSpans(inner, innerStart, depth + 1, out)
    }
    return out
}

/** Number of `*` immediately before [end]. */
private fun starsBefore(text: String, end: Int): Int {
    var i = end
    while (i > 0 && text[i - 1] == '*') i--
    return end - i
}

/** Number of `*` starting at [start]. */
private fun starsFrom(text: String, start: Int): Int {
    var i = start
    while (i < text.length && text[i] == '*') i++
    return i - start
}

private fun trimmedRange(text: String, start: Int, end: Int): Pair<Int, Int> {
    var s = start
    // An end before start gives an empty range at start instead of a negative one.
    var e = end.coerceAtLeast(start)
    while (s < e && text[s].isWhitespace()) s++
    while (e > s && text[e - 1].isWhitespace()) e--
    return s to e
}

/** Splits [piece] into its leading whitespace, its core, and its trailing whitespace. */
private fun edges(piece: String): Triple<String, String, String> {
    val lead = piece.takeWhile { it.isWhitespace() }
    // For example, "  ab " splits into "  ", "ab" and " ". An all-whitespace piece goes entirely
    // to lead.
    val core = piece.substring(lead.length).trimEnd()
    val trail = piece.substring(lead.length + core.length)
    return Triple(lead, core, trail)
}

/**
 * Toggles bold (`**`) or italic (`*`) [mark] on the selection and returns the edited text
 * with the new selection.
 *
 *  - An empty selection inserts an empty marker pair, or removes the empty pair the caret
 *    sits in.
 *  - A selection made only of stars is left unchanged.
 *  - A multi-line selection is handled line by line.
 *  - If nothing can be changed, the text and selection are returned as they were.
 */
fun toggleMark(text: String, selectionStart: Int, selectionEnd: Int, mark: String): MarkEdit {
    val bit = if (mark.length == 2) 2 else 1 // width of the requested tag: 2 = bold, 1 = italic
    // Clamped and ordered so that a reversed or out-of-range selection still works.
    val lo = minOf(selectionStart, selectionEnd).coerceIn(0, text.length)
    val hi = maxOf(selectionStart, selectionEnd).coerceIn(0, text.length)

    if (lo == hi) return emptyMark(text, lo, mark)

    val (s, e) = trimmedRange(text, lo, hi)
    val core = text.substring(s, e)
    // This returns lo and hi, not s and e, so the caller's untrimmed selection is kept.
    if (core.all { it == '*' }) return MarkEdit(text, lo, hi) // only stars — nothing to mark

    val spans = markSpans(text)

    // Multi-line selection: each line is marked or unmarked on its own.
    val changes = if (core.contains('\n')) {
        lineMarkChanges(text, s, e, bit, spans)
    } else {
        listOfNotNull(markChange(text, s, e, bit, spans, wrapOnly = false))
    }
    return applyMarkChanges(text, changes, s, e) ?: MarkEdit(text, lo, hi)
}

/** The requested tag with nothing selected: an empty marker pair, or removal of a pristine one. */
private fun emptyMark(text: String, at: Int, mark: String): MarkEdit {
    val w = mark.length
    // The caret sits exactly between two runs of the toggled width, and no mark with real
    // content encloses it: that empty pair is removed instead of nesting another one.
    val pureEmptyPair = starsBefore(text, at) == w && starsFrom(text, at) == w &&
        markSpans(text).none { sp ->
            at in (sp.start + 1) until sp.end &&
                text.substring(sp.innerStart, sp.innerEnd).any { it != '*' }
        }
    // Example with bold: "a**|**b" with the caret at 3 becomes "ab" with the caret at 1. Only
    // exactly w stars on each side count, so "***|***" is not a bold pair.
    return if (pureEmptyPair) {
        MarkEdit(
            text.substring(0, at - w) + text.substring(at + w),
            at - w, at - w,
        )
    } else {
        // The caret lands between the new markers. For example, "ab" with the caret at 1 and bold
        // becomes "a****b" with the caret at 3.
        MarkEdit(
            text.substring(0, at) + mark + mark + text.substring(at),
            at + w, at + w,
        )
    }
}

private fun applyMarkChanges(
    text: String,
    changes: List<MarkChange>,
    s: Int,
    e: Int,
): MarkEdit? {
    if (changes.isEmpty()) return null
    // Changes are applied left to right against the original text. shift sums each change's length
    // difference.
    val ordered = changes.sortedBy { it.start }
    val sb = StringBuilder()
    var last = 0
    var shift = 0
    var lastShift = 0
    for (c in ordered) {
        sb.append(text, last, c.start).append(c.with)
        last = c.end
        // lastShift leaves out the last change, so that change's selEnd moves only by the edits
        // before it.
        lastShift = shift
        shift += c.with.length - (c.end - c.start)
    }
    sb.append(text.substring(last))
    val first = ordered.first()
    val lastChange = ordered.last()
    // A start before the first change is not moved by any edit.
    val newStart = if (s < first.start) s else first.selStart
    val newEnd = if (e > lastChange.end) {
        // An end past every change moves by the total shift. For example, two lines each wrapped
        // in "**" move it by 8.
        e + shift
    } else {
        lastChange.selEnd + lastShift
    }
    return MarkEdit(sb.toString(), newStart, newEnd)
}

private fun lineMarkChanges(
    text: String,
    s: Int,
    e: Int,
    bit: Int,
    spans: List<MarkSpan>,
): List<MarkChange> {
    val lines = mutableListOf<Pair<Int, Int>>()
    var lineStart = s
    while (true) {
        val nl = text.indexOf('\n', lineStart)
        // indexOf returns -1 when no newline follows. That case and a newline at or past e both
        // end the line at e.
        val end = if (nl in 0..<e) nl else e
        val (ls, le) = trimmedRange(text, lineStart, end)
        // Blank or star-only lines get no change.
        if (ls < le && text.substring(ls, le).any { it != '*' }) lines += ls to le
        if (end >= e) break
        lineStart = end + 1
    }
    // Lines are compared by their range grown over the marks that enclose them.
    val marked = lines.all { (ls, le) ->
        val (gs, ge) = grownRange(ls, le, spans)
        allMarked(text, gs, ge, bit, spans)
    }
    // Some line is not fully marked yet: wrap every line.
    if (!marked) {
        return lines.mapNotNull { (ls, le) -> markChange(text, ls, le, bit, spans, wrapOnly = true) }
    }
    // Every line is already marked: unmark each one, dropping changes [keepsVisible] rejects.
    return lines.mapNotNull { (ls, le) ->
        markChange(text, ls, le, bit, spans, wrapOnly = false)?.takeIf { keepsVisible(text, it) }
    }
}
