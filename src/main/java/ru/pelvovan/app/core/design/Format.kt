package ru.pelvovan.app.core.design

import java.util.Locale
import kotlin.text.CharCategory
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

// Russian display formatting for dates, times, money and plurals: "09:30", "1 мая", "вчера", "1 500 ₽".
// Dates come as ISO yyyy-MM-dd; a value with a time part ("…T…") is parsed as an offset-qualified
// instant and read in the pool zone.

private const val NBSP = '\u00A0' // no-break space keeps "1 500 ₽" together on one line

// The pool operates in Novosibirsk (UTC+7, no DST). Day boundaries — "today", dates, HH:mm — are
// counted in this zone, not the device's, so a phone set to another zone doesn't shift the day.
private val poolZone: TimeZone = TimeZone.of("Asia/Novosibirsk")

private fun parse(value: String): LocalDateTime? =
    try {
        // Only index 10 marks a time part, the spot right after "yyyy-MM-dd". A plain date becomes
        // midnight with no zone conversion, so it never shifts to another day.
        val clock = value.length > 10 && value[10] == 'T'
        if (clock) {
            // Offset-qualified server instant → render in pool-local (Novosibirsk) time.
            Instant.parse(value).toLocalDateTime(poolZone)
        } else LocalDate.parse(value.take(10)).atTime(0, 0)
    } catch (e: Throwable) {
        // Any parse failure becomes null. Each caller then picks its own fallback: "—", the raw
        // value, its first 10 characters, or "".
        null
    }

private fun two(n: Int) = if (n < 10) "0$n" else "$n"

/** A time of day in the pool zone: "09:30". Offset-qualified instants are read in Novosibirsk time,
 *  consistent with [poolYear]/[poolDate]; "—" when unparseable. */
fun formatTime(value: String): String {
    val t = parse(value) ?: return "—"
    return "${two(t.hour)}:${two(t.minute)}"
}

/** "1 мая" (day + genitive month) in pool time — answers "when is that?" without going through
 *  ISO or a bureaucratic "01.05.2026". Falls back to the first 10 characters when unparseable. */
fun formatDate(value: String): String {
    val t = parse(value)
    return if (t != null) "${t.dayOfMonth} ${MONTHS_GENITIVE[t.monthNumber]}" else value.take(10)
}

/** "понедельник, 9 мая, 18:30" — full heading, answers weekday + date + time in one breath. */
fun formatDayTime(value: String): String {
    // Unlike formatDate, a failed parse returns the whole input unchanged.
    val t = parse(value) ?: return value
    return "${WEEKDAYS[t.dayOfWeek.isoDayNumber]}, ${t.dayOfMonth} ${MONTHS_GENITIVE[t.monthNumber]}, ${two(t.hour)}:${two(t.minute)}"
}

/** The current work date as ISO yyyy-MM-dd, pinned to the pool's zone (Novosibirsk) so "today" is
 *  the pool day regardless of the phone's clock. */
fun today(): String = Clock.System.now().toLocalDateTime(poolZone).date.toString()

/** When a mutation was saved, answer-first and calm: "12:40", else "вчера, 12:40", else "1 мая, 09:12".
 *  Days are compared in the pool zone. */
fun savedWhen(value: String): String {
    val time = formatTime(value)
    // This is null when unparseable, which matches neither branch. The result then falls to the
    // date fallback with "—" as the time.
    val date = poolDate(value)
    return when (date) {
        today() -> time
        shiftDays(today(), -1) -> "вчера, $time"
        else -> "${formatDate(value)}, $time"
    }
}

/** The current pool-local year — derived from the Novosibirsk zone (not the device clock) so the
 *  year never flips at a different local midnight. */
fun poolYear(): Int = Clock.System.now().toLocalDateTime(poolZone).year

/**
 * The ISO date (yyyy-MM-dd) of a value, read in the pool zone: an offset-qualified instant is
 * converted to pool-local time, a plain date is taken as is. `null` only for an unparseable value.
 */
fun poolDate(value: String): String? {
    return parse(value)?.date?.toString()
}

/**
 * Index 0 is a placeholder, so monthNumber 1..12 indexes the list directly.
 */
private val MONTHS_GENITIVE = listOf(
    "", "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

/**
 * Index 0 is a placeholder, so isoDayNumber 1..7 (Mon=1) indexes the list directly.
 */
val WEEKDAYS = listOf(
    "", "понедельник", "вторник", "среда", "четверг", "пятница", "суббота", "воскресенье",
)

/** Short weekday name for an ISO weekday number 1..7 ("пн" … "вс"); "" when out of range. */
fun weekdayShort(weekday: Int): String {
    val list = listOf("", "пн", "вт", "ср", "чт", "пт", "сб", "вс")
    return if (weekday in list.indices) list[weekday] else ""
}

/** "Пятница, 1 мая 2026" — today's dateline in pool time. */
fun datelineToday(): String {
    val d = Clock.System.now().toLocalDateTime(poolZone).date
    // Only the weekday's first letter is capitalized, as this starts a heading.
    return "${WEEKDAYS[d.dayOfWeek.isoDayNumber].replaceFirstChar { it.uppercase() }}, ${d.dayOfMonth} ${MONTHS_GENITIVE[d.monthNumber]} ${d.year}"
}

private val MONTHS_NOM = listOf(
    "", "январь", "февраль", "март", "апрель", "май", "июнь",
    "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь",
)

/** "май 2026" — a calendar month heading, answer-first, no numeric code. Reads the value in the
 *  pool zone (as [poolDate]); an unparseable value gives an empty string. */
fun monthTitle(value: String): String {
    val t = parse(value)
    if (t != null) return "${MONTHS_NOM[t.monthNumber]} ${t.year}"
    return ""
}

// Date arithmetic on ISO yyyy-MM-dd strings of a local calendar date (no time/zone), via
// kotlinx-datetime.

/** The work date [days] after today, as ISO yyyy-MM-dd. */
fun daysAhead(days: Int): String = Clock.System.now().toLocalDateTime(poolZone).date
    .plus(days, DateTimeUnit.DAY).toString()

/** [date] shifted by [days] (negative = earlier), as ISO; the input unchanged on a bad date. */
fun shiftDays(date: String, days: Int): String =
    runCatching { LocalDate.parse(date.take(10)).plus(days, DateTimeUnit.DAY).toString() }.getOrDefault(date)

/** The month [delta] months from [month] ("yyyy-MM"), as ISO "yyyy-MM"; the input unchanged on a bad month. */
fun shiftMonth(month: String, delta: Int): String = runCatching {
    // Anchoring on the 1st avoids day clamping. For example, "2026-01" plus 1 gives 2026-02-01,
    // and take(7) turns that into "2026-02".
    LocalDate.parse("$month-01").plus(delta, DateTimeUnit.MONTH).toString().take(7)
}.getOrDefault(month)

/** The last ISO date of the month [month] ("yyyy-MM"); "[month]-01" on a bad month. */
fun monthEnd(month: String): String = runCatching {
    val d = LocalDate.parse("$month-01")
    // Step to the next month's 1st, then back one day. For example, "2026-02" gives 2026-03-01,
    // which gives 2026-02-28.
    d.plus(1, DateTimeUnit.MONTH).plus(-1, DateTimeUnit.DAY).toString()
}.getOrDefault("$month-01")

/** True for a real ISO yyyy-MM-dd date (guards lenient datetime/time/garbage parsing). */
fun isDate(value: String): Boolean {
    // The input must be exactly 10 characters. A datetime or a padded string is rejected before
    // parsing.
    if (value.length != 10) return false
    return runCatching { LocalDate.parse(value) }.isSuccess
}

/** "пятница, 1 мая" — weekday and date for a date string (ISO yyyy-MM-dd or instant). */
fun formatDay(value: String): String {
    val t = parse(value)
    return if (t != null) "${WEEKDAYS[t.dayOfWeek.isoDayNumber]}, ${t.dayOfMonth} ${MONTHS_GENITIVE[t.monthNumber]}"
    else value.take(10)
}

/** Russian plural for "тренировка" by the standard rule: 1 тренировка · 2 тренировки · 5 тренировок. */
fun lessons(count: Int): String {
    // The 11..14 check must come before the mod10 checks. For example, 111 gives "тренировок" but
    // 121 gives "тренировка". Negative counts give negative remainders, so they fall to the last
    // branch.
    val mod100 = count % 100
    val mod10 = count % 10
    val word = when {
        mod100 in 11..14 -> "тренировок"
        mod10 == 1 -> "тренировка"
        mod10 in 2..4 -> "тренировки"
        else -> "тренировок"
    }
    return "$count $word"
}

/** Rubles with digit groups separated by no-break spaces and a real minus sign: "−1 500 ₽". */
fun money(amount: Long): String {
    val digits = Math.abs(amount).toString()
    val grouped = StringBuilder()
    for (i in digits.indices) {
        val ch = digits[i]
        // A separator goes before each position whose remaining digit count is a multiple of 3.
        // For "1500", i=1 leaves 3 digits, giving "1 500".
        if (i > 0 && (digits.length - i) % 3 == 0) grouped.append(NBSP)
        grouped.append(ch)
    }
    // U+2212 is the typographic minus sign, not the ASCII hyphen.
    val sign = if (amount < 0L) "−" else ""
    return "$sign$grouped$NBSP₽"
}

/** [money] for a decimal string; fractions are dropped, a missing or non-numeric value reads as 0. */
fun money(amount: String?): String = money(amount?.toDoubleOrNull()?.toLong() ?: 0L)

/** "было 1 000 ₽ → поставлено 1 500 ₽" (the first part only when [was] is known); null without [now]. */
fun amountChange(was: Number?, now: Number?): String? = now?.let { n ->
    (was?.let { "было ${money(it.toLong())} → " } ?: "") + "поставлено ${money(n.toLong())}"
}

/** Russian plural for "месяц": 1 месяц · 2 месяца · 5 месяцев. */
fun months(count: Int): String {
    val mod100 = count % 100
    val mod10 = count % 10
    val word = when {
        mod100 in 11..14 -> "месяцев"
        mod10 == 1 -> "месяц"
        mod10 in 2..4 -> "месяца"
        else -> "месяцев"
    }
    return "$count $word"
}

/** Russian plural with explicit forms: plural(1, "день", "дня", "дней") → "1 день". */
fun plural(count: Int, one: String, few: String, many: String): String {
    val mod100 = count % 100
    val mod10 = count % 10
    val word = when {
        mod100 in 11..14 -> many
        mod10 == 1 -> one
        mod10 in 2..4 -> few
        else -> many
    }
    return "$count $word"
}

/** Lowercased with ё→е, so "Елена" matches "елена" and a typed "ё" matches a stored "е". */
fun String.foldYo(): String = lowercase().replace('ё', 'е')

/** Case/ё-insensitive substring test. */
fun String.containsFolded(other: String): Boolean = foldYo().contains(other.foldYo())

/**
 * True when [query] is phone-shaped — only phone characters (digits, Unicode dashes and minus,
 * whitespace, "+", "(", ")", ".") and at least 3 digits.
 */
fun phoneLike(query: String): Boolean = phoneQueryDigits(query) != null

// The digits of a phone-shaped query, or null. Invisible format characters are dropped and Unicode
// dashes/minus are read as "-"; any other character (a letter, a slash, …) means a text search.
fun phoneQueryDigits(query: String): String? {
    // Invisible format characters are dropped, and U+2010..U+2015 and U+2212 become "-". A pasted
    // "+7 913‒…" is therefore still phone-shaped.
    val normalized = query
        .filterNot { it.category == CharCategory.FORMAT }
        .map { ch -> if (ch in '\u2010'..'\u2015' || ch == '\u2212') '-' else ch }
        .joinToString("")
        .trim()
    if (normalized.isEmpty()) return null
    val allowed = normalized.all { it in '0'..'9' || it.isWhitespace() || it in "+-()." }
    if (!allowed) return null
    val digits = normalized.filter { it in '0'..'9' }
    // Fewer than 3 digits is too short for a phone search. A query like "12" stays a text search.
    return if (digits.length >= 3) digits else null
}

/**
 * Phone search on the last 10 digits of each phone. A query of 11+ digits must equal them; a shorter
 * one matches anywhere inside them, and a short query starting with "7" or "8" also matches as a
 * prefix once that leading digit is dropped.
 */
fun phoneMatches(query: String, vararg phones: String?): Boolean {
    val qd = phoneQueryDigits(query) ?: return false
    // A complete number is compared by its last 10 digits, dropping "+7"/"8".
    val whole = qd.length >= 11
    // A complete number keeps only its last 10 digits. For example, "+7 913 123-45-67" gives
    // 79131234567, which becomes 9131234567 and then matches a stored "8 913 123 45 67".
    val key = if (whole) qd.takeLast(10) else qd
    // A short query starting with a trunk prefix is also tried without it. For example, "8913"
    // checks whether the phone starts with "913".
    val alt = if (!whole && (qd[0] == '7' || qd[0] == '8')) qd.drop(1) else null
    return phones.any { phone ->
        val d = (phone ?: "").filter { it in '0'..'9' }.takeLast(10)
        // A null or digit-less phone never matches, even when the query would.
        d.isNotEmpty() && ((if (whole) d == key else d.contains(key))
            || (alt != null && alt.isNotEmpty() && d.startsWith(alt)))
    }
}

/** Phone-shaped input gets phone matching; normal text keeps substring search. */
fun phoneOrContains(query: String, vararg phones: String?): Boolean {
    // Text that is not phone-shaped is matched as a raw, case-sensitive substring of each phone.
    if (phoneLike(query)) return phoneMatches(query, *phones)
    val q = query.trim()
    return q.isNotEmpty() && phones.any { it?.contains(q) == true }
}

/** ISO weekday number 1..7 (Mon=1) for an ISO yyyy-MM-dd, or 0 when unparseable. */
fun weekdayOf(date: String): Int =
    runCatching { LocalDate.parse(date.take(10)).dayOfWeek.isoDayNumber }.getOrDefault(0)

/** The day-of-month of an ISO date without a leading zero ("7"); "1" when there are no other digits. */
fun dayNumber(date: String): String = date.take(10).takeLast(2).trimStart('0').ifEmpty { "1" }

/** A group name without its trailing parenthetical; the whole trimmed name when nothing precedes "(". */
private fun groupBaseName(name: String): String =
    name.substringBeforeLast('(').trim().ifEmpty { name.trim() }

/** The group's base name; when another group in [others] shares that base, the parenthetical is
 *  appended after " · " to tell them apart. */
fun groupShortName(name: String, others: List<String>): String {
    val base = groupBaseName(name)
    // The comparison skips only entries equal to this exact name. A duplicate spelled identically
    // is not treated as a twin.
    val twin = others.any { it != name && groupBaseName(it) == base }
    // The text between the last "(" and the last ")". For example, "Взрослые (пн, ср)" next to
    // "Взрослые (вт, чт)" gives "Взрослые · пн, ср".
    val schedule = name.substringAfterLast('(', "").substringBeforeLast(')').trim()
    return if (twin && schedule.isNotEmpty()) "$base · $schedule" else base
}

/** [money] for any whole or fractional number; fractions are dropped. */
fun formatMoney(amount: Number): String = money(amount.toLong())
