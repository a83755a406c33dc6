/*
 * Builds the Russian user-facing texts for sick-leave certificates: period labels, per-month
 * missed-lesson lines, estimates before review, recalculation offer cards, and outcome messages
 * after an administrator approves, rejects or recounts. Every function is a pure formatter over
 * remote data objects such as CertEstimate, RecalcOffer, ReviewResult and RecalcManual, and none
 * keeps state. Month keys are cut to their first seven characters and turned into a month word by
 * sickMonthWord, which most other functions reuse. Amounts go through money or moneyKop. Outcome
 * functions pick one message by testing result fields in a fixed priority order, so reordering
 * their when branches changes which message wins.
 */
package ru.pelvovan.app.ui.common

import kotlin.math.abs
import kotlin.math.roundToLong
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.lessons
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.data.remote.CertEstimate
import ru.pelvovan.app.data.remote.RecalcManual
import ru.pelvovan.app.data.remote.RecalcOffer
import ru.pelvovan.app.data.remote.RecalcReceiptsMark
import ru.pelvovan.app.data.remote.ReviewResult
import ru.pelvovan.app.data.remote.SickCellResult
import ru.pelvovan.app.data.remote.SickCells
import ru.pelvovan.app.data.remote.SickMonthPart
import ru.pelvovan.app.data.remote.SickReceiptChange

const val MAKEUP_REVOKED_TOAST =
    "Восстановление по справке, вернувшееся за этот пропуск, снова снято с баланса."

const val MAKEUP_REVOKE_WARNING =
    "Если за этот пропуск вернулось восстановление по справке, оно снова снимется с баланса."

const val SESSION_CANCEL_NOTICE =
    "Родители получат уведомление. Восстановления за отмену нет — оно только по больничному."

const val SICK_ONLY_RULE =
    "Восстановление — только по больничному. Заболели — приложите справку."

/**
 * Returns an empty string when there is no start date. Only the first ten characters (the date
 * part) are compared, so a start and end that share those characters but differ after them produce
 * a single date.
 */
fun sickPeriod(from: String?, to: String?): String {
    if (from.isNullOrBlank()) return ""
    val f = from.take(10)
    // A null or blank end date falls back to the start date alone.
    val t = to?.takeIf { it.isNotBlank() } ?: return formatDate(from)
    return if (t.take(10) == f) formatDate(from) else "${formatDate(from)}${formatDate(t)}"
}

/**
 * Normalises the key to the first day of its month (first seven characters plus "-01") and keeps
 * the first word of monthTitle's result. If that word is blank, it falls back to the raw
 * seven-character key.
 */
fun sickMonthWord(month: String): String =
    monthTitle(month.take(7) + "-01").substringBefore(' ').ifBlank { month.take(7) }

/**
 * Phrase used after "учтена в". A null or blank month points to the nearest unpaid receipt
 * instead; receiptTo is the counterpart used after "ляжет в".
 */
fun receiptOf(month: String?): String =
    month?.takeIf { it.isNotBlank() }?.let { "квитанции за ${sickMonthWord(it)}" }
        ?: "ближайшей неоплаченной квитанции"

/**
 * Maps the server's code for "nothing to return" to a client-facing phrase. Unknown or null codes
 * give null, so callers can drop the suffix.
 */
fun nothingReasonText(reason: String?): String? = when (reason) {
    "covered" -> "пропуски этих дней уже вернули раньше"
    "no_sessions" -> "в эти дни тренировок по расписанию не было"
    "future" -> "эти дни ещё не прошли"
    "attended" -> "на тренировках этих дней ребёнок отмечен как пришедший — если это ошибка, напишите администратору"
    else -> null
}

private fun ofLessons(n: Int) = "$n ${ofLessonsWord(n)}"

/**
 * Chooses the word form by the last digits: counts ending in 1, except those ending in 11, take
 * the first branch, and every other count takes the second.
 */
private fun ofLessonsWord(n: Int) =
    when {
        n % 10 == 1 && n % 100 != 11 -> ""
        else -> ""
    }

/**
 * One line per month for the client card. Null fields count as zero, and the month's amount is
 * truncated to a whole number by toLong before formatting.
 */
fun shareLine(m: SickMonthPart): String =
    "${sickMonthWord(m.month)}: пропущено ${m.missed ?: 0}${ofLessons(m.lessons ?: 0)}" +
            money((m.amount ?: 0.0).toLong())

/**
 * Admin variant without an amount. The group name is appended only when it is present and
 * non-blank.
 */
fun adminMissedLine(m: SickMonthPart): String {
    val missed = m.missed ?: 0
    val lessons = m.lessons ?: 0
    val group = m.groupName?.takeIf { it.isNotBlank() }?.let { " группы «$it" }.orEmpty()
    return "${sickMonthWord(m.month)}$missed$lessons ${ofLessonsWord(lessons)}$group"
}

fun adminShareLine(m: SickMonthPart): String {
    val missed = m.missed ?: 0
    val lessons = m.lessons ?: 0
    val group = m.groupName?.takeIf { it.isNotBlank() }?.let { " группы «$it" }.orEmpty()
    // The formula part appears only when the month has a price. It shows price, missed and
    // lessons, and the figure after it is the server's amount, not one computed here.
    val formula = m.price?.let { "${money(it.toLong())}$missed / $lessons = " }.orEmpty()
    return "${sickMonthWord(m.month)}$missed$lessons ${ofLessonsWord(lessons)}$group" +
            formula + money((m.amount ?: 0.0).toLong())
}

/**
 * Text shown before review. A positive lesson count wins over any nothingReason; otherwise the
 * reason code picks the explanation, and an unknown code gives the bare zero sentence.
 */
fun estimateText(estimate: CertEstimate): String {
    val n = estimate.lessons
    return when {
        n > 0 -> {
            // Lessons that have not happened yet are mentioned only when their count is above
            // zero, with null treated as zero.
            val future = estimate.future ?: 0
            "За этот период пропущено тренировок: $n. Решение — вернуть тренировки " +
                "или пересчитать стоимость — примет администратор, когда проверит справку. " +
                "Ответ придёт сообщением." +
                (if (future > 0) " Ещё не прошедшие тренировки ($future) войдут в счёт, " +
                    "если пройдут до проверки справки." else "")
        }
        estimate.nothingReason == "covered" ->
            "За этот период пропущено тренировок: 0 — пропуски этих дней уже вернули раньше."
        estimate.nothingReason == "future" ->
            "Эти дни ещё не наступили — пропущенные тренировки посчитаются, когда пройдут."
        estimate.nothingReason == "attended" ->
            "За этот период пропущено тренировок: 0 — на тренировках этих дней ребёнок " +
                "отмечен как пришедший. Если это ошибка, напишите администратору."
        estimate.nothingReason == "no_sessions" ->
            "За этот период пропущено тренировок: 0 — в эти дни тренировок по расписанию нет."
        else -> "За этот период пропущено тренировок: 0."
    }
}

/**
 * Truncates the offer's amount to a whole number before formatting.
 */
fun recalcAmount(offer: RecalcOffer): String = money(offer.amountValue.toLong())

/**
 * Lines come in a fixed order: a headline with an optional period, the discount total, a per-month
 * split, a status line and a closing rule line.
 */
fun recalcCardLines(offer: RecalcOffer): List<String> {
    val period = sickPeriod(offer.absentFrom, offer.absentTo)
    val months = offer.months.orEmpty()
    val sum = recalcAmount(offer)
    return buildList {
        add(
            (if (period.isNotBlank()) "Больничный $period. " else "") +
                    "Администратор пересчитал стоимость: пропущено по справке ${lessons(offer.lessons)}.",
        )
        add("Скидка $sum")
        // The per-month breakdown is added only when the offer spans more than one month.
        if (months.size > 1) for (m in months) {
            add(shareLine(m))
        }
        // Status "offered" is checked first, so an offer still waiting for the client never reads
        // as confirmed even if confirmedBy is set. Any other offer not confirmed by the client is
        // described as the administrator's decision.
        add(
            when {
                offer.status == "offered" ->
                    "Скидка ляжет в ${receiptTo(offer.targetMonth)}."
                offer.confirmedBy == "client" ->
                    "Вы согласились — скидка $sum учтена в ${receiptOf(offer.targetMonth)}."
                else ->
                    "Скидка $sum учтена в ${receiptOf(offer.targetMonth)} " +
                            "по решению администратора — подтверждать ничего не нужно."
            },
        )
        add("Тренировки по этой справке не восстанавливаются. Если не согласны — напишите администратору.")
    }
}

private fun receiptTo(month: String?): String =
    month?.takeIf { it.isNotBlank() }?.let { "квитанцию за ${sickMonthWord(it)}" }
        ?: "ближайшую неоплаченную квитанцию"

/**
 * Blank names are dropped from the joined list, but the plural wording depends on the raw list
 * size. Two entries with one of them blank therefore still read as plural.
 */
fun monFriText(groups: List<String>): String {
    val names = groups.filter { it.isNotBlank() }.joinToString(", ")
    val who = when {
        groups.size > 1 -> "Группы $names занимаются"
        names.isNotBlank() -> "Группа $names занимается"
        else -> "Группа ребёнка занимается"
    }
    return "$who каждый день с понедельника по пятницу — по правилу бассейна пропуски " +
            "по больничному только пересчитываются, тренировками не возвращаем."
}

/**
 * Trims the server's reason and lowercases its first character, so it reads as the continuation of
 * the sentence.
 */
fun recalcBlockedText(reason: String): String =
    "Перерасчёт посчитать нечем: ${reason.trim().trimEnd(*charArrayOf()).replaceFirstChar { it.lowercase() }}."

/**
 * Approval message in priority order: manual receipt recalculation, automatic recalculation row,
 * fallback, granted makeups, then the sick-leave cases, then a generic approval.
 */
fun reviewDoneText(kind: String, r: ReviewResult): String {
    val row = r.recalc
    val manual = r.recalcManual
    return when {
        r.outcome == "recalc_manual" && manual != null -> manualDoneText(manual)
        row != null -> {
            val sum = money(row.amount)
            val lessonsText = lessons(row.lessons)
            val month = row.targetMonth?.takeIf { it.isNotBlank() }?.let { sickMonthWord(it) }.orEmpty()
            "Принято. Перерасчёт $sum$lessonsText уже в квитанции$month. Клиент получит уведомление."
        }
        // When the result carries fellBack, the text says recalculation was not done and always
        // reports makeupGranted, even when it is zero. The reason suffix appears only when it is
        // non-blank.
        r.fellBack != null -> {
            val why = r.fellBack.reason?.takeIf { it.isNotBlank() }?.let { ": ${it.trimEnd(*charArrayOf())}" }.orEmpty()
            "Принято, но перерасчёт не сделан$why. Возвращено тренировок: ${r.makeupGranted}."
        }
        r.makeupGranted > 0 ->
            "Принято. Возвращено тренировок: ${r.makeupGranted} — клиент выберет дни сам."
        // Reached only when no makeups were granted. Repaired lessons are then reported as already
        // back on the balance.
        kind == "sick_leave" && r.lessonsRepaired > 0 ->
            "Справка принята. Эти тренировки уже возвращены на баланс."
        kind == "sick_leave" -> {
            val base = nothingReasonText(r.nothingReason)
            val reason = if (base != null) ": $base" else ""
            "Справка принята. Возвращать и пересчитывать нечего$reason."
        }
        else -> "Одобрено. Клиент получит уведомление."
    }
}

/**
 * Builds a fixed prefix plus up to three independent suffixes: a cancelled recalculation, a
 * discount already kept in a payment, and receipt amounts that the rejection does not roll back.
 */
fun rejectDoneText(r: ReviewResult): String {
    val canceled = r.recalcCanceled?.let {
        " Перерасчёт ${money(it.amount.toLong())} по справке отменён — скидки в квитанции не будет."
    }.orEmpty()
    val kept = r.recalcKept?.let {
        val month = it.month?.takeIf { m -> m.isNotBlank() }?.let { m -> sickMonthWord(m) }.orEmpty()
        " Скидка ${money(it.amount.toLong())} уже учтена в оплате$month — отказ её не отменяет; если нужно, поправьте квитанцию."
    }.orEmpty()
    val leftover = r.recalcReceipts?.takeIf { it.isNotEmpty() }?.let { cs ->
        " Суммы квитанций, поставленные по этой справке (${cs.joinToString("; ") { receiptChange(it) }})," +
                " отказ не меняет — если нужно, верните их в «Квитанциях»."
    }.orEmpty()
    return "Отклонено, клиент уведомлён.$canceled$kept$leftover"
}

/**
 * Rounds to whole kopecks first; for example, 1234.567 becomes 123457, giving 1234 and 57 kopecks.
 * Whole amounts return money's text unchanged, and abs stops a negative amount from putting a
 * minus sign into the kopeck part.
 */
fun moneyKop(amount: Double): String {
    val totalKop = (amount * 100).roundToLong()
    val kop = abs(totalKop % 100L)
    val rub = money(totalKop / 100L)
    if (kop == 0L) return rub
    // The kopeck part is padded to two digits, so 5 kopecks shows as 05.
    return rub.replace("", "," + kop.toString().padStart(2, '0') + "")
}

/**
 * One receipt change, given as month word, new amount and previous amount.
 */
internal fun receiptChange(m: SickReceiptChange) =
    "${sickMonthWord(m.period)}${moneyKop(m.amount)}${moneyKop(m.was)}"

/**
 * Names the months whose receipts will open, skipping any month word that comes out blank.
 */
fun cellsChoiceHint(cells: SickCells, ruleSum: String): String {
    val months = cells.months.map { sickMonthWord(it.period) }.filter { it.isNotBlank() }
    val which = if (months.isEmpty()) "" else months.joinToString("")
    return "Откроется окно с квитанциями$which — суммы поставите сами. " +
            "Тренировки по справке не восстанавливаются."
}

/**
 * Builds one phrase per receipt. Changed receipts show their new and previous amounts and, if
 * merged, the receipt they went into. Unchanged receipts get a short "no changes" phrase unless
 * they host a changed one.
 */
private fun cellLines(results: List<SickCellResult>): List<String> {
    val changed = results.filter { it.changed }
    val changedMonths = changed.map { it.period }.toSet()
    // Unchanged receipts that absorbed a changed one are already described through it.
    val hosts = changed.mapNotNull { it.into?.period }.toSet()
    return results.mapNotNull { r ->
        when {
            r.changed -> {
                val into = r.into?.let {
                    // If the host receipt was itself changed, its own phrase already gives its
                    // amount, so the amount-due remark is left out.
                    val after = if (it.period in changedMonths) ""
                                else " — к оплате по ней теперь ${moneyKop(it.amountAfter)}"
                    "; входит в квитанцию за ${sickMonthWord(it.period)}$after"
                }.orEmpty()
                "квитанция за ${sickMonthWord(r.period)}${moneyKop(r.amount)}${moneyKop(r.was)}$into)"
            }
            r.period in hosts -> null
            else -> "${sickMonthWord(r.period)} без изменений"
        }
    }
}

/**
 * Adds one warning per changed receipt whose overpay is at least 1.0; smaller overpays are not
 * mentioned. The warnings are concatenated with no separator.
 */
private fun cellOverpays(results: List<SickCellResult>): String =
    results.filter { it.changed && it.overpay >= 1.0 }.joinToString("") {
        "${sickMonthWord(it.period)} уже оплачено ${moneyKop(it.paid)} — переплата" +
                " ${moneyKop(it.overpay)} видна в «Оплатах»: разберите её там, иначе к" +
                " следующей квитанции её разложит сервер (сперва долг, остаток на" +
                " баланс)."
    }

/**
 * A non-blank failure message wins over everything else. A zero changed count or no changed
 * receipt gives the unchanged text. Otherwise the receipt phrases are joined with "; " and the
 * first letter is capitalised.
 */
fun manualDoneText(m: RecalcManual): String = when {
    !m.failed.isNullOrBlank() ->
        "Справка принята, но суммы квитанций не поставились: ${m.failed.trimEnd(*charArrayOf())}. " +
                "Поставьте их в «Квитанциях»."
    m.changed == 0 || m.receipts.none { it.changed } ->
        "Принято. Суммы квитанций не изменились — клиенту ушло уведомление."
    else -> "Принято. ${cellLines(m.receipts).joinToString("; ").replaceFirstChar { it.uppercase() }}. " +
            "Клиенту ушло уведомление." + cellOverpays(m.receipts)
}

/**
 * Recount message prefixed by who. In the manual case with no changed receipts, asked=true says
 * the amounts were left as they were; otherwise the text explains that they were set by hand and
 * quotes ruleAmount truncated to a whole number.
 */
fun recountDoneText(who: String, r: ReviewResult, asked: Boolean): String {
    val manual = r.recalcManual
    val row = r.recalc
    return when {
        r.outcome == "recalc_manual" && manual != null -> {
            when {
                !manual.failed.isNullOrBlank() ->
                    "$who: суммы квитанций не поставились: ${manual.failed.trimEnd(*charArrayOf())}." +
                            " Поставьте их в «Квитанциях»."
                manual.receipts.any { it.changed } ->
                    "$who — перерасчёт дополнен: ${cellLines(manual.receipts).joinToString("; ")}." +
                            " Клиенту ушло уведомление." + cellOverpays(manual.receipts)
                asked ->
                    "$who: добавились пропуски: ${manual.lessons} — суммы квитанций оставили как были."
                else ->
                    "$who: добавились пропуски: ${manual.lessons} — суммы квитанций по этой справке" +
                            " ставили вручную, сервер их не менял (по правилу это ${money(manual.ruleAmount.toLong())})."
            }
        }
        // Automatic recalculation row: same amount, lessons and month pieces as in reviewDoneText,
        // under the who prefix.
        row != null -> {
            val sum = money(row.amount)
            val lessonsText = lessons(row.lessons)
            val month = row.targetMonth?.takeIf { it.isNotBlank() }?.let { sickMonthWord(it) }.orEmpty()
            "$who — перерасчёт дополнен: $sum$lessonsText, уже в квитанции$month"
        }
        r.makeupGranted > 0 -> "$who — возвращено: ${lessons(r.makeupGranted)}"
        else -> "Новых пропусков за эти дни нет"
    }
}

/**
 * Archive label listing each month as its previous amount followed by its new amount. An empty
 * months list says the amounts were not changed.
 */
fun manualArchiveText(mark: RecalcReceiptsMark) = when {
    mark.months.isEmpty() -> "перерасчёт — суммы квитанций не меняли"
    else -> "пересчитали квитанции: " +
            mark.months.joinToString(", ") { "${sickMonthWord(it.period)} ${moneyKop(it.was)}${moneyKop(it.amount)}" }
}
