package ru.pelvovan.app.ui.admin.sections

/**
 * Works out the change that toggles level [bit] on the selection, or null when nothing should
 * change. With [wrapOnly] only adding the level is allowed.
 */
private fun markChange(
    text: String,
    selStart: Int,
    selEnd: Int,
    bit: Int,
    spans: List<MarkSpan>,
    wrapOnly: Boolean,
): MarkChange? {
    val (s, e) = grownRange(selStart, selEnd, spans)
    exactSpan(spans, s, e, bit)?.let { return if (wrapOnly) null else unwrapSpan(text, it, bit) }
    // Both ends inside the same span of this level: cut that span and add the level where wanted.
    spans.filter { it.stars > 0 && it.has(bit) && it.covers(s, e) }.maxByOrNull { it.depth }
        ?.let { return if (wrapOnly) null else splitSpan(text, it, s, e, bit, spans) }
    // The whole range already carries this level: take it off, but only when the original
    // selection carries it too.
    if (allMarked(text, s, e, bit, spans)) {
        if (wrapOnly) return null
        // The grown range may pick up marked text outside the selection; the level comes off only
        // when the selection itself is fully marked, and otherwise nothing changes.
        if (!allMarked(text, selStart, selEnd, bit, spans)) return null
        // When the rewrite is refused, the wrap steps below are tried instead.
        unmarkRange(text, selStart, selEnd, s, e, bit, spans)?.let { return it }
    }
    // Inside a span of other levels: work on the trimmed part of its interior.
    spans.filter { it.stars > 0 && it.covers(s, e) }.maxByOrNull { it.depth }?.let { anchor ->
        val (cs, ce) = trimmedRange(text, maxOf(s, anchor.innerStart), minOf(e, anchor.innerEnd))
        // Only whitespace lies inside the anchor, so nothing is wrapped.
        if (cs == ce) return null
        return when {
            bit != 2 && ce != anchor.innerEnd -> wrapRange(text, cs, ce, bit)
            else -> splitSpan(text, anchor, cs, ce, bit, spans)
        }
    }
    return wrapRange(text, s, e, bit)
}

/**
 * Grows the range until no span it touches sticks partly out of it, unless the range lies within
 * that span's interior.
 */
private fun grownRange(selStart: Int, selEnd: Int, spans: List<MarkSpan>): Pair<Int, Int> {
    var s = selStart
    var e = selEnd
    var changed = true
    // Repeat until stable, since widening for one span can leave the range partly over a span
    // already checked.
    while (changed) {
        changed = false
        for (span in spans) {
            val overlaps = span.start < e && s < span.end
            val inside = s <= span.start && span.end <= e
            val guest = if (span.stars == 0) span.innerStart <= s && e <= span.innerEnd
                        else span.covers(s, e)
            if (overlaps && !inside && !guest) {
                s = minOf(s, span.start)
                e = maxOf(e, span.end)
                changed = true
            }
        }
    }
    return s to e
}

/** The deepest span of this level whose opening marker holds [s] and closing marker holds [e]. */
private fun exactSpan(spans: List<MarkSpan>, s: Int, e: Int, bit: Int): MarkSpan? =
    spans.filter { it.stars > 0 && it.has(bit) && it.start <= s && s <= it.innerStart && e <= it.end && it.innerEnd <= e }
        .maxByOrNull { it.depth }

/** Every visible character in the range carries this level already (spaces don't count). */
private fun allMarked(text: String, s: Int, e: Int, bit: Int, spans: List<MarkSpan>): Boolean {
    // An empty range never counts as marked, so it is never unmarked.
    if (s >= e) return false
    // A position is "marked" when a level-bearing span covers its interior; markers and whitespace
    // are left out of the check.
    val covered = BooleanArray(e - s)
    val hidden = BooleanArray(e - s)
    for (span in spans) {
        if (span.end <= s || e <= span.start) continue
        fun mark(arr: BooleanArray, from: Int, to: Int) {
            for (i in maxOf(from, s) until minOf(to, e)) arr[i - s] = true
        }
        mark(hidden, span.start, span.innerStart)
        mark(hidden, span.innerEnd, span.end)
        if (span.stars > 0 && span.has(bit)) mark(covered, span.innerStart, span.innerEnd)
    }
    var any = false
    for (i in s until e) {
        if (hidden[i - s] || text[i].isWhitespace()) continue
        if (!covered[i - s]) return false
        any = true
    }
    // A range holding only whitespace and markers does not count as marked.
    return any
}

/**
 * Rebuilds the range [s, e) with [bit] removed from the spans of this level that touch the
 * selection; null when no span was changed or the visible text would change.
 */
private fun unmarkRange(
    text: String, selStart: Int, selEnd: Int,
    s: Int, e: Int, bit: Int, spans: List<MarkSpan>,
): MarkChange? {
    val out = StringBuilder()
    var caretStart = -1
    var caretEnd = -1

    // Copies [from, to) into out, descending into touched spans without this level and replacing
    // touched spans of this level by their split form.
    fun rewrite(from: Int, to: Int) {
        val inside = spans.filter { it.start >= from && it.end <= to }
        // Only outermost spans are walked here; nested ones are reached through the recursive
        // call.
        val children = inside
            .filter { sp -> inside.none { it.depth < sp.depth && it.start <= sp.start && sp.end <= it.end } }
            .sortedBy { it.start }
        var last = from
        for (sp in children) {
            out.append(text, last, sp.start)
            last = sp.end
            val overlaps = sp.start < selEnd && selStart < sp.end
            if (overlaps && (sp.stars <= 0 || !sp.has(bit))) {
                // Its markers are kept as typed; only its interior is rewritten.
                out.append(text, sp.start, sp.innerStart)
                rewrite(sp.innerStart, sp.innerEnd)
                out.append(text, sp.innerEnd, sp.end)
                continue
            }
            val split = if (overlaps) splitSpan(text, sp, selStart, selEnd, bit, spans) else null
            if (split == null) {
                out.append(text, sp.start, sp.end)
            } else {
                // Output begins at s, so s + out.length is where split.with lands; delta moves the
                // split's caret from split.start to that place.
                val delta = out.length - (split.start - s)
                // The caret runs from the first rewritten span's selection to the last one's.
                if (caretStart < 0) caretStart = split.selStart + delta
                caretEnd = split.selEnd + delta
                out.append(split.with)
            }
        }
        out.append(text, last, to)
    }

    rewrite(s, e)
    // No span of this level was rewritten, so there is nothing to apply.
    if (caretStart < 0) return null
    val result = out.toString()
    val change = MarkChange(s, e, result, caretStart, caretEnd)
    return if (keepsVisible(text, change)) change else null
}

/** Whether applying the change leaves the visible text of the affected lines unchanged. */
private fun keepsVisible(text: String, c: MarkChange): Boolean {
    // At offset 0 the search finds no newline and the line starts at 0.
    val lineStart = text.lastIndexOf('\n', c.start - 1) + 1
    val lineEnd = text.indexOf('\n', c.end).let { if (it < 0) text.length else it }
    // These are the affected lines as they would read after the change; comparing visible text
    // rejects a rewrite whose remaining stars would pair up differently.
    val before = text.substring(lineStart, c.start) + c.with + text.substring(c.end, lineEnd)
    return visibleText(before) == visibleText(text.substring(lineStart, lineEnd))
}

/** The text with the markers of every span removed. */
private fun visibleText(text: String): String {
    val hidden = BooleanArray(text.length)
    markSpans(text).forEach { span ->
        for (i in span.start until span.innerStart) hidden[i] = true
        for (i in span.innerEnd until span.end) hidden[i] = true
    }
    return text.filterIndexed { i, _ -> !hidden[i] }
}

private fun unwrapSpan(text: String, span: MarkSpan, bit: Int): MarkChange {
    // The star count works as a level mask, so xor drops just this level: three stars toggled with
    // bit 2 leave one star on each side.
    val delim = "*".repeat(span.stars xor bit) // bit cleared, or empty when it was the only level
    val inner = text.substring(span.innerStart, span.innerEnd)
    return MarkChange(
        span.start, span.end, delim + inner + delim,
        span.start + delim.length, span.start + delim.length + inner.length,
    )
}
