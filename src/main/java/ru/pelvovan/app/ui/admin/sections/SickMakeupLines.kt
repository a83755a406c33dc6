package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.SickMakeup

// Turns an ISO date ("yyyy-MM-dd...") into "dd.MM"; shorter strings are returned unchanged.
fun dayDotMonth(iso: String): String {
    if (iso.length < 10) return iso
    // Only the length is checked, not the format.
    return iso.substring(8, 10) + "." + iso.substring(5, 7)
}

/**
 * Make-up summary for sick-leave credits: a headline plus an optional line of details.
 * null while there is nothing issued, nothing free and nothing else free.
 */
fun sickMakeupLines(m: SickMakeup): Pair<String, String?>? {
    if (m.issued == 0 && m.free == 0 && m.otherFree == 0) return null
    val head = when {
        // Counts show whenever anything was issued, even with zero free. The fallback text is
        // reached only when otherFree alone is nonzero.
        m.issued != 0 || m.free != 0 -> buildString {
            append("к восстановлению ${m.free}")
            // the soonest due date is shown next to the count
            if (m.free > 0) m.freeSoonest?.let { append(" (до ${dayDotMonth(it)})") }
            append(", отработано ${m.workedOff}")
        }
        else -> "по больничным не возвращались"
    }
    // Null entries are dropped before joining, so no empty separators appear.
    val parts = listOfNotNull(
        m.freeUntil?.let { until ->
            // the last deadline is shown only when it differs from the soonest one
            val last = until.takeIf { m.free > 1 && m.freeSoonest != null && it != m.freeSoonest }
            last?.let { "последняя — до ${dayDotMonth(it)}" }
        },
        if (m.booked > 0) "записаны ${m.booked}" else null,
        if (m.burned > 0) "сгорело ${m.burned}" else null,
        if (m.toRecalc > 0) "в перерасчёт ${m.toRecalc}" else null,
        if (m.declined > 0) "отказались ${m.declined}" else null,
        if (m.withdrawn > 0) "снято ${m.withdrawn}" else null,
        if (m.otherFree > 0) "ещё ${m.otherFree} к восстановлению не по больничному" else null,
    ).joinToString(" · ")
    // With no detail entries the joined string is empty, so the second value becomes null instead
    // of an empty line.
    return head to parts.takeIf { it.isNotBlank() }
}
