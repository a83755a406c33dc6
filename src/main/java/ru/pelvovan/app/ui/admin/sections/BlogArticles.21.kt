package ru.pelvovan.app.ui.admin.sections

import java.util.Locale

/** Переключить бит `bit` на части [s0, e0) внутри пары `span`: пара делится на «до», «середину» и «после». */
private fun splitSpan(text: String, span: MarkSpan, s0: Int, e0: Int, bit: Int,
                      spans: List<MarkSpan>): MarkChange? {
    // Расширить диапазон до целых вложенных пар разметки.
    var s = s0.coerceAtLeast(span.innerStart)
    var e = e0.coerceAtMost(span.innerEnd)
    val nested = spans.filter {
        it.depth > span.depth && it.start >= span.innerStart && it.end <= span.innerEnd
    }
    var changed = true
    // Repeat until no nested pair crosses an edge, because widening over one pair can make the
    // range cut into another.
    while (changed) {
        changed = false
        for (n in nested) {
            if (n.start < e && s < n.end && (n.start < s || e < n.end)) {
                s = minOf(s, n.start); e = maxOf(e, n.end); changed = true
            }
        }
    }
    val (ts, te) = trimmedRange(text, s, e)
    // If trimming leaves nothing, there is no change.
    if (ts == te) return null
    val before = wrapStars(text.substring(span.innerStart, ts), span.stars)
    // The middle toggles `bit`. For example, stars 3 with bit 1 gives 2, so bold stays and italic
    // is dropped.
    val middle = wrapStars(stripMark(text.substring(ts, te), bit), span.stars xor bit)
    val after = wrapStars(text.substring(te, span.innerEnd), span.stars)
    // The returned selection covers just the rewritten middle.
    val from = span.start + before.length
    return MarkChange(span.start, span.end, before + middle + after, from, from + middle.length)
}

private fun wrapRange(text: String, s: Int, e: Int, bit: Int): MarkChange {
    val wrapped = wrapStars(stripMark(text.substring(s, e), bit), bit)
    return MarkChange(s, e, wrapped, s, s + wrapped.length)
}

/** Снять из фрагмента звёзды тех пар, в которых установлен бит `bit`. */
private fun stripMark(piece: String, bit: Int): String {
    // Bit 2 is bold, so it takes two stars from each side of the pair, and other bits take one.
    val n = if (bit == 2) 2 else 1
    val cut = BooleanArray(piece.length)
    for (sp in markSpans(piece)) {
        if (sp.stars == 0 || !sp.has(bit)) continue
        for (i in sp.start until sp.start + n) cut[i] = true
        for (i in sp.end - n until sp.end) cut[i] = true
    }
    return piece.filterIndexed { i, _ -> !cut[i] }
}

/** Обернуть ядро фрагмента в `stars` звёзд, оставив пробельные края снаружи. */
private fun wrapStars(piece: String, stars: Int): String {
    val (lead, core, trail) = edges(piece)
    if (core.isEmpty() || stars == 0) return piece
    val content = when (stars) {
        1 -> italicCore(core)
        2 -> boldCore(core)
        else -> "***$core***"
    }
    return lead + content + trail
}

/** Жирное ядро: курсивная пара в самом конце ядра сливается с жирным в `***`. */
private fun boldCore(core: String): String {
    val last = markSpans(core).lastOrNull { it.depth == 0 }
    // Example: core "a *b*" becomes "**a** ***b***".
    if (last != null && last.stars == 1 && last.end == core.length && last.start > 0) {
        val o = last.innerStart
        return wrapStars(core.substring(0, last.start), 2) + "***" + core.substring(o, last.innerEnd) + "***"
    }
    return "**$core**"
}

/** Курсивное ядро: обёртка прерывается на жирных парах и на скобочных фрагментах со звёздами внутри. */
private fun italicCore(core: String): String {
    val stops = markSpans(core)
        .filter { it.depth == 0 && (it.stars == 2 ||
            (it.stars == 0 && core.substring(it.innerStart, it.innerEnd).contains('*'))) }
    if (stops.isEmpty()) return "*$core*"
    val out = StringBuilder()
    var last = 0
    for (sp in stops) {
        out.append(wrapStars(core.substring(last, sp.start), 1))
        if (sp.stars == 2) {
            out.append("***").append(core.substring(sp.innerStart, sp.innerEnd)).append("***")
        } else {
            // Скобочный фрагмент: курсив ставится только внутри `[...]`.
            out.append('[').append(wrapStars(core.substring(sp.innerStart, sp.innerEnd), 1))
            out.append(core.substring(sp.innerEnd, sp.end))
        }
        last = sp.end
    }
    out.append(wrapStars(core.substring(last), 1))
    return out.toString()
}

/** Подпись ссылки: пробелы схлопываются, квадратные скобки заменяются круглыми. */
fun linkLabel(raw: String): String =
    Regex("\\s+").replace(raw, " ").trim().replace('[', '(').replace(']', ')')

/** URL ссылки или null, если адрес не годится; без схемы добавляется `https://`. */
fun linkUrl(raw: String): String? {
    var u = raw.trim()
    if (u.isEmpty() || u.any { it.isWhitespace() }) return null
    val scheme = Regex("^(https?)://", RegexOption.IGNORE_CASE).find(u)
    u = if (scheme != null) {
        scheme.groupValues[1].lowercase(Locale.ROOT) + u.substring(scheme.groupValues[1].length)
    } else {
        // Rejects other schemes such as "mailto:x", but a digit after the colon lets "host:8080"
        // through.
        if (u.contains("://") || Regex("^[a-z]+:[^0-9]", RegexOption.IGNORE_CASE).containsMatchIn(u)) return null
        "https://$u"
    }
    // Parentheses are percent-encoded so they cannot close a Markdown link target.
    u = u.replace("(", "%28").replace(")", "%29")
    // Userinfo before the last '@' is not part of the host.
    val host = u.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#')
        .substringAfterLast('@')
    // The host needs an inner dot, so "localhost" and ".com" are rejected.
    return if (host.contains('.') && !host.startsWith('.') && !host.endsWith('.')) u else null
}
