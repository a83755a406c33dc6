package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.core.design.containsFolded
import ru.pelvovan.app.core.design.phoneOrContains
import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.data.remote.FirstMonthFacts
import ru.pelvovan.app.data.remote.FirstMonthOutcome
import ru.pelvovan.app.data.remote.PoolRequest

/** Заявки на удаление ребёнка: «Принять» сначала переспрашивает. */
val REMOVAL_APPROVALS = setOf("remove_child", "leave")

/** Вид очереди «только справки». */
const val QUEUE_CERTS = "cert"

/** Короткое слово для вида заявки: «запись», «перевод», … (неизвестный вид — как есть). */
fun kindShort(kind: String): String = when (kind) {
    "signup" -> "запись"
    "coach" -> "запись от тренера"
    "transfer" -> "перевод"
    "receipt_dispute" -> "спор по чеку"
    "absence" -> "пропуск"
    "payment" -> "оплата"
    "makeup" -> "отработка"
    in REMOVAL_APPROVALS -> "удаление"
    else -> kind
}

/** Название справки по её виду. */
fun kindTitle(kind: String): String = when (kind) {
    "sick_leave" -> "больничный"
    "enterobiasis" -> "энтеробиоз"
    "clearance" -> "допуск врача"
    "birth_certificate" -> "свидетельство о рождении"
    else -> kind
}

/** «дорожка 2» или, для занятия на нескольких, «дорожки 2–3». */
fun laneWord(lane: Int, span: Int): String =
    if (span > 1) "дорожки $lane–${lane + span - 1}" else "дорожка $lane"

/** Id ребёнка, чья анкета открывается из заявки; null — кнопки «Анкета» нет. */
fun documentsAthlete(request: PoolRequest): String? = request.athleteId

/**
 * Заявки очереди под фильтром: вид «cert» показывает только справки, «all» — всё, иной вид — заявки
 * этого вида (сообщения о пропуске — по признаку absence); запрос ищет по автору и телефону.
 */
fun queueRequests(requests: List<PoolRequest>, kind: String, query: String): List<PoolRequest> {
    val q = query.trim()
    return requests.filter { r ->
        val kindOk = when (kind) {
            "all" -> true
            QUEUE_CERTS -> false
            "absence" -> r.absence != null
            else -> r.kind == kind
        }
        kindOk && (q.isEmpty() || r.who.containsFolded(q) || phoneOrContains(q, r.authorPhone))
    }
}

/** Справки очереди под фильтром: видны при «all» и «cert»; запрос ищет по имени ребёнка и телефону. */
fun queueCertificates(certificates: List<Certificate>, kind: String, query: String): List<Certificate> {
    val q = query.trim()
    if (kind != "all" && kind != QUEUE_CERTS) return emptyList()
    return certificates.filter { c -> q.isEmpty() || (c.athleteName ?: "").containsFolded(q) || phoneOrContains(q, c.contactPhone) }
}

/** Хвост сообщения об одобрении: что выставлено за первый месяц. */
fun firstMonthTail(outcome: FirstMonthOutcome?): String =
    if (outcome?.ok == true && outcome.period != null) " Первый месяц: ${outcome.firstMonthDone()}." else ""

/** Первый месяц не выставился: текст для администратора; null — всё прошло или не выставлялся. */
fun firstMonthFailure(request: PoolRequest, outcome: FirstMonthOutcome?): String? =
    if (outcome != null && !outcome.ok) "${request.who}: первый месяц не выставлен — поправьте в «Квитанциях»" else null

/** «Квитанция за 2026-09 выставлена» по ответу сервера. */
fun FirstMonthOutcome.firstMonthDone(): String =
    "Квитанция за ${period ?: "первый месяц"} выставлена" + (amount?.let { " на ${it.toLong()} ₽" } ?: "")

/** Месяцы учебного года до текущего, за которые квитанции ещё нет. */
fun firstMonthGaps(facts: FirstMonthFacts): List<String> {
    val have = facts.existing.map { it.period.take(7) }.toSet()
    val current = facts.current?.period?.take(7)
    return facts.months.map { it.period.take(7) }.filter { it !in have && (current == null || it < current) }.distinct()
}
