package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.foldYo
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.data.remote.AssignAsk
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.MoneyStatementRow
import ru.pelvovan.app.ui.admin.kidFullName
import ru.pelvovan.app.ui.admin.kidNoAsked
import ru.pelvovan.app.ui.admin.kidNoQuery
import ru.pelvovan.app.ui.admin.kidNoText

private const val RemindChunk = 200

private val MONTHS_SHORT = listOf("янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")

/** Cell sizes of the payments grid. */
private val GridRowHeight = 52.dp
private val GridHeadHeight = 28.dp
private val GridCellWidth = 46.dp
private val GridNameWidth = 158.dp
// ─── Money section ──────────────────────────────────────────────────

/** «янв 26» из даты ISO; если месяц не разобран — исходная строка. */
private fun shortMonth(iso: String): String {
    // Expects ISO "yyyy-MM…": "2026-01-15" gives "янв 26". A string shorter than 7 characters
    // throws here rather than falling back.
    val m = iso.substring(5, 7).toIntOrNull() ?: return iso
    // A month outside 1..12 leaves the name empty, giving " 26".
    val name = MONTHS_SHORT.getOrElse(m - 1) { "" }
    return "$name ${iso.substring(2, 4)}"
}

/** Название способа оплаты для показа. */
private fun payMethodName(m: String?): String = when (m) {
    "cash" -> "наличные"
    "card" -> "карта"
    "transfer" -> "перевод"
    "qr" -> "чек по QR"
    "online" -> "онлайн"
    "" -> "способ не указан"
    else -> m ?: "способ не указан"
}

/** Строка «оплачено»: общая сумма и/или дата оплаты (любое из двух). */
private fun paymentWords(amount: String?, paidOn: String?): String? =
    listOfNotNull(amount?.takeIf(String::isNotBlank), paidOn?.let { "пришли ${formatDate(it)}" })
        .joinToString(" · ").takeIf(String::isNotBlank)

private val MoneyRow.fullName: String
    get() = kidFullName(athleteName, athleteMiddleName)

private val MoneyRow.label: String
    get() = listOfNotNull(fullName, kidNoText(accountNo)).joinToString(" · ")

// Search normalisation: query and haystacks go through foldYo. An explicitly
// asked kid number matches only the account number; otherwise a bare 5-digit
// query also matches the account number as a fallback to the name search.
private fun MoneyRow.found(query: String): Boolean {
    val q = foldYo(query.trim())
    if (q.isEmpty()) return true
    val named = kidNoAsked(query)
    // An explicitly asked number skips the name search entirely, and a row without an account
    // number never matches.
    if (named != null) return accountNo?.toString() == named
    // Only exactly five digits count as a number fallback.
    val digits = kidNoQuery(query).takeIf { it.length == 5 && it.all(Char::isDigit) }
    // Two haystacks so a query spanning name and group matches whether or not the middle name sits
    // between them.
    return foldYo(listOfNotNull(athleteName, groupName).joinToString(" ")).contains(q) ||
        foldYo(listOfNotNull(athleteName, athleteMiddleName, groupName).joinToString(" ")).contains(q) ||
        (digits != null && accountNo?.toString() == digits)
}

/** Имена и номера детей строки выписки; null, если имени нет. */
private fun MoneyStatementRow.kidsLabel(): String? = when {
    // Split parts take precedence over the row's own kid, joined with " и ".
    split.isNotEmpty() -> split.joinToString(" и ") { p ->
        listOfNotNull(kidFullName(p.athleteName, p.athleteMiddleName), kidNoText(p.accountNo))
            .joinToString(" · ")
    }
    else -> athleteName?.let {
        listOfNotNull(kidFullName(it, athleteMiddleName), kidNoText(accountNo))
            .joinToString(" · ")
    }
}

private val NoAsk = AssignAsk("", "", "")
