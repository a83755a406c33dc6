// Stand-in for the pool's API server: the athlete card's anketa, start date and first month (also of a
// signup being approved), the recount and reopen of a sick-leave certificate, and the groups table.
package ru.pelvovan.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

private val ADMIN = arrayOf("admin", "owner")

internal fun JsonObject.sum(key: String = "amount"): Double = (this[key] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0

private fun label(m: YearMonth): String = m.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale.forLanguageTag("ru"))

/** The school year's months, from September on through this one. */
private fun schoolYear(): List<YearMonth> {
    val now = YearMonth.now()
    val start = YearMonth.of(if (now.monthValue >= 9) now.year else now.year - 1, 9)
    return generateSequence(start) { it.plusMonths(1) }.takeWhile { it <= now }.toList()
}

fun Pool.receipt(athleteId: String, period: String) =
    db.table("receipts").first { it.str("athlete_id") == athleteId && it.str("period")?.take(7) == period }

fun Pool.paidIn(athleteId: String, period: String) =
    db.table("payments").find { it.str("athlete_id") == athleteId && it.str("month")?.take(7) == period }.sumOf { it.sum() }

/** Sets the month's receipt to [amount], issuing it when there is none. */
private fun Pool.putReceipt(a: JsonObject, period: String, amount: Double) {
    val old = receipt(a.id, period)
    if (old == null) db.table("receipts").add(obj("athlete_id" to a.id, "athlete_name" to a.kid(), "period" to period, "amount" to amount))
    else db.table("receipts").update(old.id, mapOf("amount" to amount))
}

/** What the first-month dialog reads: the school year's months, the receipts there are, the family price. */
private fun Pool.firstMonthFacts(a: JsonObject, start: String, suggest: String): JsonObject {
    val months = schoolYear()
    val price = priceOf(a)
    fun period(m: YearMonth) = obj("period" to m.toString(), "label" to label(m), "price" to price)
    return obj(
        "athlete_id" to a.id, "child" to a.kid(), "parent" to a.str("parent_id")?.let { db.users[it]?.kid() },
        "months" to months.map(::period), "current" to period(months.last()),
        "school_year" to "%d/%02d".format(months[0].year, (months[0].year + 1) % 100), "school_year_start" to months[0].toString(),
        "family_price" to price, "half" to price / 2,
        "existing" to months.mapNotNull { m -> receipt(a.id, m.toString())?.let { obj("period" to m.toString(), "amount" to it.sum()) } },
        "suggest" to obj("target" to suggest, "start_date" to start), "start_date" to start,
    )
}

/** The first month chosen: its receipt at the chosen amount, later months of the school year at the family
 *  price where there is none yet; "none" issues nothing. The answer is what the app reads as the outcome. */
fun Pool.issueFirstMonth(a: JsonObject, choice: JsonObject): JsonObject {
    val target = choice.str("target")?.takeIf { it != "none" } ?: return obj("ok" to true)
    val months = schoolYear().map { it.toString() }
    if (target !in months) return obj("ok" to false)
    val first = (choice["amount"] as? JsonPrimitive)?.doubleOrNull ?: priceOf(a)
    if (paidIn(a.id, target) == 0.0) putReceipt(a, target, first)
    months.filter { it > target && receipt(a.id, it) == null }.forEach { putReceipt(a, it, priceOf(a)) }
    db.table("athletes").update(a.id, mapOf("start_date" to (choice.str("start_date")?.takeIf { it.startsWith(target) } ?: "$target-01")))
    a.str("parent_id")?.let { notify(it, "receipt", "Квитанция", "${a.kid()}: квитанция за ${label(YearMonth.parse(target))} — ${first.toLong()} ₽") }
    return obj("ok" to true, "period" to target, "amount" to first)
}

/** The start-date dialog's facts: the date, the months it may move within and their receipts. */
private fun Pool.startDateFacts(a: JsonObject): JsonObject {
    val months = schoolYear()
    return obj(
        "athlete_id" to a.id, "child" to a.kid(), "date" to a.str("start_date"), "family_price" to priceOf(a),
        "range" to obj("min" to months.first().atDay(1).toString(), "max" to months.last().plusMonths(1).atEndOfMonth().toString()),
        "months" to months.map { m ->
            val r = receipt(a.id, m.toString())
            val paid = paidIn(a.id, m.toString())
            obj("period" to m.toString(), "label" to label(m), "receipt" to r?.let {
                obj("id" to it.id, "amount" to it.sum(), "own" to it.sum(), "locked" to (paid > 0), "paid" to paid)
            })
        },
    )
}

/** The trainings a sick leave kept the child from: past sessions of the child's groups within it. */
private fun Pool.missed(c: JsonObject): List<JsonObject> {
    val a = db.table("athletes")[c.str("athlete_id").orEmpty()] ?: return emptyList()
    val from = c.str("absent_from") ?: return emptyList()
    val to = minOf(c.str("absent_to") ?: "9999", LocalDate.now().toString())
    return db.table("sessions").find { it.str("group_id") in a.groupIds() && it.str("date").orEmpty() in from..to }
}

/** The month's trainings of the child's groups: their weekly slots, four weeks a month. */
private fun Pool.monthLessons(a: JsonObject): Int =
    (a.groupIds().sumOf { (db.table("groups")[it]?.get("slots") as? JsonArray)?.size ?: 0 } * 4).coerceAtLeast(1)

/** A lesson's share of the month's price. */
private fun Pool.lessonPrice(a: JsonObject): Double = priceOf(a) / monthLessons(a)

/** The recount preview of a sick leave: missed lessons by month and the receipt cells to set by hand. */
private fun Pool.sickPreview(c: JsonObject): JsonObject {
    val a = db.table("athletes")[c.str("athlete_id").orEmpty()] ?: notFound()
    val byMonth = missed(c).groupBy { it.str("date")!!.take(7) }
    val each = lessonPrice(a)
    val cells = byMonth.map { (m, lessons) ->
        val r = receipt(a.id, m)
        val paid = paidIn(a.id, m)
        val rule = r?.let { (it.sum() - lessons.size * each).coerceAtLeast(0.0) }
        obj("period" to m, "receipt" to (r != null), "editable" to (r != null && paid == 0.0), "own" to r?.sum(), "amount" to r?.sum(),
            "paid" to paid, "settled" to (r != null && paid >= r.sum()), "rule_amount" to rule,
            "breakdown" to r?.let { "${it.sum().toLong()} − ${lessons.size} × ${each.toLong()} = ${rule!!.toLong()}" })
    }
    val lessons = byMonth.values.sumOf { it.size }
    return obj(
        "lessons" to lessons, "amount" to (lessons * each).toLong(), "manual" to true, "recalc_allowed" to true,
        "recalc_lessons" to lessons, "recalc_amount" to (lessons * each).toLong(),
        "months" to byMonth.map { (m, l) -> obj("month" to m, "period" to m, "group_name" to l.first().str("group_name"),
            "missed" to l.size, "lessons" to monthLessons(a), "amount" to l.size * each, "price" to priceOf(a)) },
        "cells" to obj("months" to cells, "max" to priceOf(a) * 3),
    )
}

/** The receipts a sick leave touches, as the archive marks a certificate that has some to recount. */
fun Pool.sickMark(c: JsonObject): JsonObject {
    if (c.str("kind") != "sick_leave" || c.str("status") != "approved") return c
    val a = c.str("athlete_id") ?: return c
    val months = missed(c).mapNotNull { s -> s.str("date")?.take(7) }.distinct().mapNotNull { m ->
        receipt(a, m)?.let { obj("month" to m, "period" to m, "amount" to it.sum(), "was" to it.sum()) }
    }
    return if (months.isEmpty()) c else c + mapOf("recalc_receipts" to obj("months" to months))
}

/** A recount with amounts typed in the cells: the unpaid receipts take them; null without amounts. */
fun Pool.recount(c: JsonObject, body: JsonObject): JsonObject? {
    val amounts = body["amounts"] as? JsonObject ?: return null
    val a = db.table("athletes")[c.str("athlete_id").orEmpty()] ?: notFound()
    val results = amounts.map { (m, v) ->
        val was = receipt(a.id, m)?.sum() ?: 0.0
        val now = (v as JsonPrimitive).doubleOrNull ?: was
        val paid = paidIn(a.id, m)
        if (paid == 0.0) putReceipt(a, m, now)
        obj("period" to m, "changed" to (paid == 0.0 && now != was), "amount" to if (paid == 0.0) now else was, "was" to was, "paid" to paid)
    }
    val lessons = missed(c).size
    val changed = results.filter { it.bool("changed") }
    if (changed.isNotEmpty()) a.str("parent_id")?.let {
        notify(it, "receipt", "Перерасчёт по больничному", changed.joinToString("; ") { r -> "${label(YearMonth.parse(r.str("period")))}: ${r.sum().toLong()} ₽" })
    }
    return obj("ok" to true, "outcome" to "recalc_manual", "recalc_manual" to obj(
        "month" to amounts.keys.firstOrNull(), "amount" to results.sumOf { it.sum() }, "lessons" to lessons,
        "rule_amount" to (lessons * lessonPrice(a)), "changed" to changed.size, "receipts" to results,
    ))
}

fun Route.cardRoutes(pool: Pool) {
    val athletes = pool.db.table("athletes")
    val requests = pool.db.table("requests")
    val certificates = pool.db.table("certificates")
    fun athlete(id: String) = athletes[id] ?: notFound("Спортсмен не найден")

    get("staff/athletes/{id}/documents") {
        call.staff(pool, *ADMIN)
        val a = athlete(call.id())
        val docs = pool.db.table("documents")
        val own = docs[a.id]
        val sibling = if (own != null) null else athletes.find { it.str("parent_id") == a.str("parent_id") && it.id != a.id }.firstNotNullOfOrNull { docs[it.id] }
        // What the pool knows already (the child, the parent), under what was saved; a sibling's anketa fills the rest.
        fun data(doc: JsonObject?): Map<String, Any?> = (doc?.get("data") as? JsonObject).orEmpty()
        val parent = a.str("parent_id")?.let { pool.db.users[it] }
        val known = mapOf("child_last_name" to a.str("last_name"), "child_first_name" to a.str("first_name"),
            "child_birth_date" to a.str("birth_date"), "customer_fio" to parent?.kid(), "customer_phone" to parent?.str("phone"))
        val pending = requests.find { it.str("athlete_id") == a.id && it.str("status") in setOf("pending", "returned") }.lastOrNull()
        call.reply(obj(
            "athlete" to obj("id" to a.id, "name" to a.kid(), "group" to (a["groups"] as? JsonArray)?.firstOrNull()?.jsonObject?.str("name"),
                "account_no" to pool.accountNo(a)),
            "data" to data(sibling) + known.filterValues { it != null } + data(own), "updated_at" to own?.get("updated_at"), "archived_at" to a["archived_at"],
            "pending_request" to pending?.let {
                obj("kind" to it.str("kind"), "group" to (it.str("group_name") ?: pool.db.table("groups")[it.str("group_id").orEmpty()]?.str("name")),
                    "waiting" to (it.str("status") == "pending"), "returned" to (it.str("status") == "returned"))
            },
            "from_sibling" to (sibling != null),
            "kinds" to listOf(obj("key" to "contract", "title" to "Договор"), obj("key" to "consent", "title" to "Согласие на обработку персональных данных")),
        ))
    }

    get("staff/athletes/{id}/start-date") {
        call.staff(pool, *ADMIN)
        call.reply(pool.startDateFacts(athlete(call.id())))
    }
    post("staff/athletes/{id}/start-date") {
        call.staff(pool, *ADMIN)
        val a = athlete(call.id())
        val b = call.body()
        val date = b.need("date")
        val facts = pool.startDateFacts(a)
        val range = facts["range"]!!.jsonObject
        if (date < range.str("min")!! || date > range.str("max")!!) badRequest("Дата — вне учебного года")
        val changed = mutableListOf<JsonObject>()
        val issued = mutableListOf<JsonObject>()
        (b["amounts"] as? JsonObject).orEmpty().forEach { (m, v) ->
            val amount = (v as JsonPrimitive).doubleOrNull ?: return@forEach
            val old = pool.receipt(a.id, m)
            when {
                pool.paidIn(a.id, m) > 0 -> Unit
                old == null && amount > 0 -> { pool.putReceipt(a, m, amount); issued += obj("period" to m, "amount" to amount, "how" to "issued") }
                old != null && old.sum() != amount -> { pool.putReceipt(a, m, amount); changed += obj("month" to m, "now" to amount) }
            }
        }
        athletes.update(a.id, mapOf("start_date" to date))
        val notified = changed.isNotEmpty() || issued.isNotEmpty()
        if (notified) a.str("parent_id")?.let { pool.notify(it, "receipt", "Квитанции", "${a.kid()}: начало занятий $date, квитанции поправлены") }
        call.reply(obj("date" to date, "changed" to changed, "issued" to obj("months" to issued), "notified" to notified,
            "facts" to pool.startDateFacts(athlete(a.id))))
    }

    get("staff/athletes/{id}/first-month") {
        call.staff(pool, *ADMIN)
        val a = athlete(call.id())
        val gaps = schoolYear().map { it.toString() }.filter { pool.receipt(a.id, it) == null }
        call.reply(pool.firstMonthFacts(a, a.str("start_date") ?: LocalDate.now().toString(), gaps.firstOrNull() ?: YearMonth.now().toString()))
    }
    post("staff/athletes/{id}/first-month") {
        call.staff(pool, *ADMIN)
        call.reply(pool.issueFirstMonth(athlete(call.id()), call.body()))
    }
    get("requests/{id}/first-month") {
        call.staff(pool, *ADMIN)
        val r = requests[call.id()] ?: notFound("Заявка не найдена")
        val a = athlete(r.str("athlete_id") ?: notFound("В заявке нет ребёнка"))
        val start = call.request.queryParameters["start"] ?: r.str("start_date") ?: LocalDate.now().toString()
        call.reply(pool.firstMonthFacts(a, start, start.take(7)))
    }

    // The recount of an approved sick leave and its return to the review queue.
    fun sick(id: String) = certificates[id]?.takeIf { it.str("kind") == "sick_leave" } ?: notFound("Справка не найдена")
    get("certificates/{id}/preview") {
        call.staff(pool, *ADMIN)
        call.reply(pool.sickPreview(sick(call.id())))
    }
    fun reopenable(id: String): JsonObject = sick(id).takeIf { (it.str("status") ?: "pending") != "pending" }
        ?: throw ApiFail(HttpStatusCode.Conflict, "conflict", "Справка уже на проверке")
    get("certificates/{id}/reopen") {
        call.staff(pool, *ADMIN)
        val c = reopenable(call.id())
        val months = pool.sickMark(c + mapOf("status" to "approved"))["recalc_receipts"]?.jsonObject?.get("months") as? JsonArray
        call.reply(obj(
            "athlete_name" to c.str("athlete_name"),
            "lines" to listOfNotNull(
                "Справка снова встанет в очередь «Больничные» — решение по ней снимется",
                "Пропусков по справке: ${pool.missed(c).size} — их посчитают при новой проверке",
                months?.let { "Квитанции за ${it.joinToString(", ") { m -> label(YearMonth.parse(m.jsonObject.str("period"))) }} останутся как есть" },
            ),
            "message" to obj("text" to "Справку ${c.str("athlete_name").orEmpty()} вернули на проверку — ответ придёт отдельно."),
        ))
    }
    post("certificates/{id}/reopen") {
        call.staff(pool, *ADMIN)
        val c = reopenable(call.id())
        certificates.update(c.id, mapOf("status" to "pending", "review_note" to null, "reviewed_at" to null, "resolution" to null))
        athletes[c.str("athlete_id").orEmpty()]?.str("parent_id")?.let {
            pool.notify(it, "certificate", "Справка на проверке", "Справку ${c.str("athlete_name").orEmpty()} вернули на проверку — ответ придёт отдельно.")
        }
        call.reply(obj("left_to_check" to emptyList<Any>()))
    }

    get("groups/csv") {
        call.staff(pool, *ADMIN)
        val rows = pool.db.table("groups").all().map { g ->
            val members = athletes.find { g.id in it.groupIds() && it.str("archived_at") == null }.size
            listOf(g.str("name"), g.str("coach_name"), g.str("capacity") ?: g["capacity"]?.toString(), members.toString(),
                (g["birth_years"] as? JsonArray)?.joinToString(" ") { it.toString() })
        }
        val csv = (listOf(listOf("Группа", "Тренер", "Мест", "Записано", "Годы рождения")) + rows)
            .joinToString("\n") { r -> r.joinToString(";") { it.orEmpty().replace(";", ",") } }
        call.respondBytes(csv.toByteArray(), ContentType.Text.CSV)
    }
}

private fun JsonObject?.orEmpty(): JsonObject = this ?: JsonObject(emptyMap())
