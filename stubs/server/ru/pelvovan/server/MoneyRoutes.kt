// Stand-in for the pool's API server: the admin's money (payment matrix, bank statement, receipts, journal, photo consent).
package ru.pelvovan.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.utils.io.readRemaining
import java.time.LocalDate
import kotlinx.io.readByteArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

private val MONEY = arrayOf("admin", "owner", "accountant")

private fun JsonObject.amount(key: String = "amount"): Double = (this[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0

private fun JsonObject.fio(): String =
    listOf(str("last_name").orEmpty(), str("first_name").orEmpty()).filter { it.isNotBlank() }.joinToString(" ")

/** Первое число месяца «ГГГГ-ММ-01» для даты или месяца. */
private fun monthOf(day: String): String = day.take(7) + "-01"

fun thisMonth(): String = LocalDate.now().withDayOfMonth(1).toString()

/** Месяцы учебного года: с сентября по текущий, или с [from]. */
private fun schoolMonths(from: String?): List<String> {
    val now = LocalDate.now().withDayOfMonth(1)
    val start = from?.let { LocalDate.parse(monthOf(it)) } ?: now.withMonth(9).let { if (it.isAfter(now)) it.minusYears(1) else it }
    return generateSequence(start) { it.plusMonths(1) }.takeWhile { !it.isAfter(now) }.map { it.toString() }.toList()
}

// The tariff: table "tariffs" (the client's visit plan keeps table "plans").
private fun Pool.plan(): JsonObject = db.table("tariffs").all().firstOrNull()
    ?: db.table("tariffs").add(obj("id" to "p1", "name" to "Абонемент", "price" to "4000", "weekly_visits" to 2, "family_prices" to listOf(4000, 3500)))

/** Цена ребёнка: первый в семье (у всех её взрослых) платит полную, следующие — со скидкой. */
fun Pool.priceOf(a: JsonObject): Double {
    val prices = (plan()["family_prices"] as? kotlinx.serialization.json.JsonArray).orEmpty().mapNotNull { it.jsonPrimitive.intOrNull }
    val family = familyOf(a.str("parent_id"))
    val index = db.table("athletes").find { it.str("parent_id") in family }.sortedBy { it.id }.indexOfFirst { it.id == a.id }
    return (prices.getOrNull(index) ?: prices.lastOrNull() ?: 4000).toDouble()
}

fun Pool.accountNo(a: JsonObject): Int = 10000 + (a.id.filter(Char::isDigit).toIntOrNull() ?: 0)

private fun Pool.moneyRow(a: JsonObject, months: List<String>): JsonObject {
    val pays = db.table("payments").find { it.str("athlete_id") == a.id }
    val receipts = db.table("receipts").find { it.str("athlete_id") == a.id }
    // This month's receipt set to another amount (an agreed dispute, a recount) is what is due now.
    val fixed = receipts.firstOrNull { monthOf(it.str("period").orEmpty()) == thisMonth() }?.amount()?.takeIf { it != priceOf(a) }
    return obj(
        "athlete_id" to a.id, "athlete_name" to a.fio(), "account_no" to accountNo(a),
        "group_name" to a.groupNames().firstOrNull(), "price" to (fixed ?: priceOf(a)),
        "expected" to obj("price" to (fixed ?: priceOf(a)), "first" to priceOf(a), "fixed" to (fixed != null)),
        "billed" to receipts.filter { monthOf(it.str("period").orEmpty()) in months }
            .associate { monthOf(it.str("period")!!) to it.amount() },
        "paid" to months.mapNotNull { m ->
            val here = pays.filter { it.str("month") == m }
            if (here.isEmpty()) null else m to obj("amount" to here.sumOf { it.amount() }, "method" to here.last().str("method"), "paid_at" to here.last().str("paid_at"))
        }.toMap(),
        "pending" to db.table("bank").find { it.str("state") == "review" && it.str("athlete_id") == a.id }.associate { b ->
            monthOf(b.str("paid_on").orEmpty()) to obj("id" to b.id, "amount" to b.amount(), "paid_on" to b.str("paid_on"), "details" to b.str("details"),
                "athlete_id" to a.id, "athlete_name" to a.fio(), "account_no" to accountNo(a))
        },
    )
}

private fun JsonObject.groupNames(): List<String> =
    (this["groups"] as? kotlinx.serialization.json.JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.str("name") }

private fun Pool.payment(athleteId: String, month: String, amount: Double, method: String, bankId: String? = null): JsonObject =
    db.table("payments").add(obj("athlete_id" to athleteId, "month" to month, "amount" to amount, "method" to method,
        "paid_at" to LocalDate.now().toString(), "bank_id" to bankId))

private fun Pool.audit(actor: Caller, action: String, title: String, payload: Map<String, Any?>, canUndo: Boolean) {
    db.table("audit").add(obj("action" to action, "title" to title, "actor_name" to actor.user.fio(), "who" to "staff",
        "payload" to payload, "can_undo" to canUndo))
}

/** A family's action (request, anketa, certificate, photo answer) in the journal's «Клиенты» half. */
fun Pool.clientAudit(me: Caller, action: String, title: String, subject: String?, extra: Map<String, Any?> = emptyMap()) {
    db.table("audit").add(obj("action" to action, "title" to title, "subject" to subject, "actor_name" to me.user.fio(), "who" to "clients") + extra)
}

fun Route.moneyRoutes(pool: Pool) {
    val payments = { pool.db.table("payments") }
    val bank = { pool.db.table("bank") }
    get("subscriptions/matrix") {
        call.staff(pool, *MONEY)
        val from = call.request.queryParameters["from"]
        val months = schoolMonths(from)
        val athletes = pool.db.table("athletes").all().filterNot { it.bool("archived") }
        val earlier = payments().find { it.str("month").orEmpty() < months.first() }
        call.reply(obj(
            "months" to months, "items" to athletes.map { pool.moneyRow(it, months) },
            "before" to obj("count" to earlier.size, "amount" to earlier.sumOf { it.amount() }, "first" to earlier.mapNotNull { it.str("month") }.minOrNull()),
            "unpaid_now" to athletes.filter { a -> payments().find { it.str("athlete_id") == a.id && it.str("month") == thisMonth() }.isEmpty() }.map { it.id },
        ))
    }
    get("plans") {
        call.caller(pool)
        call.reply(obj("items" to listOf(pool.plan())))
    }
    patch("plans/{id}/prices") {
        call.staff(pool, *MONEY)
        val prices = call.body().strings("prices").mapNotNull { it.toIntOrNull() }.ifEmpty { badRequest("Нет цен") }
        pool.db.table("tariffs").update(call.parameters["id"]!!, mapOf("family_prices" to prices, "price" to prices.first().toString())) ?: notFound()
        call.ok()
    }
    post("subscriptions") {
        val me = call.staff(pool, *MONEY)
        val body = call.body()
        // One path for both: the admin's sale of a subscription (months, valid_from) and the payment
        // mark (for_month). A body without for_month is a sale.
        if (body["for_month"] == null) {
            val a = pool.db.table("athletes")[body.need("athlete_id")] ?: notFound("Ребёнок не найден")
            val months = (body["months"] as? JsonPrimitive)?.intOrNull ?: 1
            val from = body.str("valid_from")?.let(LocalDate::parse) ?: LocalDate.now()
            val amount = pool.priceOf(a) * months
            val sub = pool.db.table("subscriptions").add(body + mapOf("valid_from" to from.toString(),
                "valid_to" to from.plusMonths(months.toLong()).minusDays(1).toString(), "period" to from.toString().take(7),
                "amount" to amount, "paid" to true, "status" to "active"))
            pool.db.table("athletes").update(body.need("athlete_id"), mapOf("paid" to true))
            call.reply(obj("id" to sub.str("id"), "amount" to amount), HttpStatusCode.Created)
            return@post
        }
        val a = pool.db.table("athletes")[body.need("athlete_id")] ?: notFound("Ребёнок не найден")
        val month = monthOf(body.need("for_month"))
        val amount = body.amount().takeIf { it > 0 } ?: pool.priceOf(a)
        val already = payments().find { it.str("athlete_id") == a.id && it.str("month") == month }
        if (already.isNotEmpty() && !body.bool("confirm_overlap")) {
            val paid = already.sumOf { it.amount() }
            throw ApiFail(HttpStatusCode.Conflict, "overlap", "За этот месяц оплата уже отмечена", obj(
                "reason" to "month_already_paid", "month" to month, "subscriptions" to already.size, "paid" to paid,
                "billed" to pool.priceOf(a), "adding" to amount, "over" to paid + amount - pool.priceOf(a),
            ))
        }
        val p = pool.payment(a.id, month, amount, body.need("method"))
        pool.audit(me, "subscription.mark", "Оплата: ${a.fio()}", mapOf("payment_id" to p.id), canUndo = true)
        // total: what this payment came to (the price when no amount was sent); the client adds what was there before.
        call.reply(obj("id" to p.id, "total" to amount))
    }
    post("subscriptions/unmark") {
        call.staff(pool, *MONEY)
        val body = call.body()
        val id = body.need("athlete_id")
        val month = monthOf(body.need("month"))
        val gone = payments().find { it.str("athlete_id") == id && it.str("month") == month }
        gone.forEach { payments().remove(it.id) }
        call.reply(obj("removed" to gone.size, "amount" to gone.sumOf { it.amount() }))
    }
    post("subscriptions/unmark-month") {
        call.staff(pool, *MONEY)
        val month = monthOf(call.body().need("month"))
        val gone = payments().find { it.str("month") == month }
        gone.forEach { p ->
            payments().remove(p.id)
            // Строки выписки этого месяца открываются заново.
            p.str("bank_id")?.let { bank().update(it, mapOf("state" to "open", "athlete_id" to null)) }
        }
        call.reply(obj("removed" to gone.size, "amount" to gone.sumOf { it.amount() }))
    }
    get("subscriptions/unmatched") {
        call.staff(pool, *MONEY)
        call.reply(obj("items" to bank().find { it.str("state") == "open" }.map { it.without("state", "payer_id") }))
    }
    post("subscriptions/unmatched/{id}/assign") {
        val me = call.staff(pool, *MONEY)
        val row = bank()[call.parameters["id"]!!]?.takeIf { it.str("state") == "open" || it.str("state") == "review" } ?: notFound("Платёж не найден")
        val body = call.body()
        val a = pool.db.table("athletes")[body.need("athlete_id")] ?: notFound("Ребёнок не найден")
        val payer = row.str("payer_id")
        if (payer != null && payer != a.str("parent_id") && !body.bool("confirm_payer")) {
            throw ApiFail(HttpStatusCode.Conflict, "confirm", "Платил не родитель этого ребёнка", obj(
                "reason" to "payer_not_family", "confirm" to "confirm_payer", "payer" to pool.db.users[payer]?.fio(),
            ))
        }
        val month = body.str("month")?.let(::monthOf) ?: monthOf(row.str("paid_on") ?: LocalDate.now().toString())
        pool.payment(a.id, month, row.amount(), "transfer", row.id)
        bank().update(row.id, mapOf("state" to "assigned", "athlete_id" to a.id, "recognized_on" to LocalDate.now().toString(), "via" to "hand"))
        pool.audit(me, "unmatched.assign", "Платёж привязан: ${a.fio()}", mapOf("bank_id" to row.id), canUndo = false)
        call.reply(obj("ok" to true, "month" to month, "athlete_name" to a.fio()))
    }
    post("subscriptions/unmatched/{id}/detach") {
        call.staff(pool, *MONEY)
        val row = bank()[call.parameters["id"]!!] ?: notFound("Платёж не найден")
        payments().removeIf { it.str("bank_id") == row.id }
        bank().update(row.id, mapOf("state" to "open", "athlete_id" to null))
        call.ok()
    }
    post("subscriptions/unmatched/{id}/dismiss") {
        call.staff(pool, *MONEY)
        bank().update(call.parameters["id"]!!, mapOf("state" to "dismissed")) ?: notFound("Платёж не найден")
        call.ok()
    }
    post("subscriptions/statement") {
        call.staff(pool, *MONEY)
        var text = ""
        call.receiveMultipart().forEachPart { part ->
            if (part is PartData.FileItem) text = part.provider().readRemaining().readByteArray().decodeToString()
            part.dispose()
        }
        // Строка выписки: «дата;сумма;назначение». Ребёнок узнаётся по фамилии и имени в назначении;
        // одна только фамилия одного ребёнка — догадка на проверку («?» в сетке).
        val items = text.lines().filter { it.isNotBlank() }.map { line ->
            val (date, sum, purpose) = (line.split(';') + listOf("", "", "")).take(3)
            val amount = sum.replace(',', '.').toDoubleOrNull() ?: 0.0
            val seen = bank().first { it.str("text") == line }
            val kid = pool.db.table("athletes").all().firstOrNull { a ->
                listOf(a.str("last_name"), a.str("first_name")).all { it != null && purpose.contains(it, ignoreCase = true) }
            }
            val words = purpose.split(Regex("[^\\p{L}]+")).map { it.lowercase() }
            val guess = pool.db.table("athletes").find { a -> a.str("last_name")?.lowercase() in words }.singleOrNull()?.takeIf { kid == null }
            val state = when {
                seen != null -> "already"
                kid != null -> "matched"
                guess != null -> "review"
                else -> "unknown"
            }
            if (seen == null) {
                val row = bank().add(obj("amount" to amount, "paid_on" to date, "details" to purpose, "text" to line, "source" to "выписка",
                    "state" to when { kid != null -> "assigned"; guess != null -> "review"; else -> "open" }, "athlete_id" to (kid ?: guess)?.id,
                    "recognized_on" to LocalDate.now().toString(), "via" to "upload"))
                if (kid != null) pool.payment(kid.id, monthOf(date.ifBlank { LocalDate.now().toString() }), amount, "transfer", row.id)
            }
            obj("state" to state, "date" to date.ifBlank { null }, "amount" to amount, "text" to line, "athlete_name" to (kid ?: guess)?.fio())
        }
        call.reply(obj("applied" to items.count { it.str("state") == "matched" }, "pending" to items.count { it.str("state") == "review" },
            "unknown" to items.count { it.str("state") == "unknown" }, "already" to items.count { it.str("state") == "already" }, "items" to items))
    }
    get("subscriptions/statement/recognized") {
        call.staff(pool, *MONEY)
        val today = LocalDate.now().toString()
        val day = call.request.queryParameters["date"] ?: today
        val done = bank().find { it.str("state") == "assigned" }
        val here = done.filter { it.str("recognized_on") == day }
        call.reply(obj(
            "today" to today, "date" to day,
            "prev" to done.mapNotNull { it.str("recognized_on") }.filter { it < day }.maxOrNull(),
            "totals" to obj("count" to here.size, "amount" to here.sumOf { it.amount() },
                "via" to obj("upload" to here.count { it.str("via") == "upload" }, "hand" to here.count { it.str("via") == "hand" })),
            "items" to here.map { r ->
                val a = pool.db.table("athletes")[r.str("athlete_id").orEmpty()]
                obj("time" to "", "amount" to r.amount(), "booked" to r.amount(), "status" to "проведён", "purpose" to r.str("details"),
                    "via_words" to if (r.str("via") == "upload") "из загруженной выписки" else "вручную", "paid_on" to r.str("paid_on"),
                    "kids" to listOfNotNull(a?.let { obj("name" to it.fio(), "account_no" to pool.accountNo(it), "amount" to r.amount()) }))
            },
        ))
    }
    get("subscriptions/overpay") {
        call.staff(pool, *MONEY)
        val q = call.request.queryParameters
        val a = pool.db.table("athletes")[q["athlete_id"].orEmpty()] ?: notFound("Ребёнок не найден")
        val month = monthOf(q["period"].orEmpty())
        val paid = payments().find { it.str("athlete_id") == a.id && it.str("month") == month }.sumOf { it.amount() }
        val billed = pool.db.table("receipts").first { it.str("athlete_id") == a.id && monthOf(it.str("period").orEmpty()) == month }?.amount() ?: pool.priceOf(a)
        val decided = pool.db.table("overpay").find { it.str("athlete_id") == a.id && monthOf(it.str("period").orEmpty()) == month }.sumOf { it.amount() }
        val over = maxOf(0.0, paid - billed)
        val debts = pool.db.table("receipts").find { it.str("athlete_id") == a.id && monthOf(it.str("period").orEmpty()) < month }.map { r ->
            val m = monthOf(r.str("period")!!)
            val got = payments().find { it.str("athlete_id") == a.id && it.str("month") == m }.sumOf { it.amount() } +
                pool.db.table("overpay").find { it.str("athlete_id") == a.id && it.str("action") == "debt" && it.str("month") == m.take(7) }.sumOf { it.amount() }
            obj("period" to m.take(7), "billed" to r.amount(), "paid" to got, "owed" to maxOf(0.0, r.amount() - got))
        }.filter { it.amount("owed") > 0 }
        call.reply(obj("billed" to billed, "paid" to paid, "over" to over, "decided" to decided, "left" to maxOf(0.0, over - decided), "ready" to true,
            "debt_months" to debts))
    }
    post("subscriptions/overpay") {
        call.staff(pool, *MONEY)
        pool.db.table("overpay").add(call.body())
        call.ok()
    }
    // dashboard/remind: coachRoutes serves it for every caller (payment reminders included).

    // ── Квитанции ──
    val receipts = { pool.db.table("receipts") }
    fun officeRow(a: JsonObject, period: String): JsonObject {
        val r = receipts().first { it.str("athlete_id") == a.id && it.str("period") == period }
        val paid = payments().find { it.str("athlete_id") == a.id && it.str("month") == "$period-01" }.sumOf { it.amount() }
        val parent = pool.db.users[a.str("parent_id").orEmpty()]
        return obj("id" to r?.id, "amount" to (r?.amount() ?: pool.priceOf(a)).toLong().toString(), "printed_at" to r?.str("printed_at"),
            "athlete_id" to a.id, "athlete_name" to a.fio(), "account_no" to pool.accountNo(a), "contact_name" to parent?.fio(),
            "group_name" to a.groupNames().firstOrNull(), "paid" to paid)
    }
    get("documents/receipts") {
        call.staff(pool, *MONEY)
        val period = call.request.queryParameters["period"] ?: LocalDate.now().toString().take(7)
        call.reply(obj("period" to period, "items" to pool.db.table("athletes").all().filterNot { it.bool("archived") }.map { officeRow(it, period) }))
    }
    get("documents/receipts/auto") {
        call.staff(pool, *MONEY)
        call.reply(obj("enabled" to (pool.db.table("settings")["receipts_auto"]?.bool("enabled") ?: true)))
    }
    post("documents/receipts/auto") {
        call.staff(pool, *MONEY)
        val enabled = call.body().bool("enabled")
        pool.db.table("settings").let { if (it.update("receipts_auto", mapOf("enabled" to enabled)) == null) it.add(obj("id" to "receipts_auto", "enabled" to enabled)) }
        call.reply(obj("enabled" to enabled))
    }
    post("documents/receipts/issue") {
        call.staff(pool, *MONEY)
        val q = call.request.queryParameters
        val period = q["period"] ?: badRequest("Нет периода")
        val who = q["athlete"]?.let { listOfNotNull(pool.db.table("athletes")[it]) } ?: pool.db.table("athletes").all()
        var issued = 0
        var resent = false
        who.forEach { a ->
            val old = receipts().first { it.str("athlete_id") == a.id && it.str("period") == period }
            if (old == null) {
                receipts().add(obj("athlete_id" to a.id, "period" to period, "amount" to pool.priceOf(a)))
                issued++
            } else if (q["athlete"] != null) resent = true
            pool.notify(a.str("parent_id").orEmpty(), "receipt", "Квитанция", "Квитанция за $period")
        }
        call.reply(obj("issued" to issued, "resent" to resent))
    }
    patch("documents/receipts/athlete/{id}") {
        call.staff(pool, *MONEY)
        val period = call.request.queryParameters["period"]?.take(7) ?: badRequest("Нет периода")
        val id = call.parameters["id"]!!
        val amount = call.body().amount()
        val old = receipts().first { it.str("athlete_id") == id && it.str("period") == period }
        if (old == null) receipts().add(obj("athlete_id" to id, "period" to period, "amount" to amount))
        else receipts().update(old.id, mapOf("amount" to amount))
        call.reply(obj("ok" to true, "amount" to amount))
    }
    get("documents/athlete/{id}/receipt") {
        call.staff(pool, *MONEY)
        call.respondBytes("%PDF-1.4\n% receipt ${call.parameters["id"]}\n%%EOF\n".toByteArray(), ContentType.Application.Pdf)
    }
    get("documents/receipts.pdf") {
        call.staff(pool, *MONEY)
        val q = call.request.queryParameters
        val period = q["period"].orEmpty()
        val pack = receipts().find { it.str("period") == period && (q["only"] != "new" || it.str("printed_at") == null) }
        pack.forEach { receipts().update(it.id, mapOf("printed_at" to LocalDate.now().toString())) }
        call.respondBytes("%PDF-1.4\n% receipts $period: ${pack.size}\n%%EOF\n".toByteArray(), ContentType.Application.Pdf)
    }

    // ── Журнал действий ──
    get("audit") {
        call.staff(pool, "admin", "owner")
        val q = call.request.queryParameters
        val items = pool.db.table("audit").all().reversed().filter { e ->
            (q["who"] == null || e.str("who") == q["who"]) &&
                (q["only"] != "undoable" || (e.bool("can_undo") && e.str("undone_at") == null)) &&
                (q["q"] == null || listOfNotNull(e.str("title"), e.str("subject"), e.str("actor_name")).any { it.contains(q["q"]!!, ignoreCase = true) })
        }
        call.reply(obj("items" to items.map { it + mapOf("can_undo" to (it.bool("can_undo") && it.str("undone_at") == null)) }))
    }
    post("audit/{id}/undo") {
        val me = call.staff(pool, "admin", "owner")
        val e = pool.db.table("audit")[call.parameters["id"]!!]?.takeIf { it.bool("can_undo") && it.str("undone_at") == null }
            ?: badRequest("Это действие уже не вернуть")
        val payload = e["payload"] as? JsonObject ?: JsonObject(emptyMap())
        when (e.str("action")) {
            "subscription.mark" -> payments().remove(payload.str("payment_id").orEmpty())
            "session.cancel" -> pool.db.table("sessions").update(payload.str("session_id").orEmpty(), mapOf("status" to "planned", "cancel_reason" to null))
            "athlete.edit.anketa" -> pool.revertAnketa(e.str("athlete_id").orEmpty(), payload)
        }
        pool.db.table("audit").update(e.id, mapOf("undone_at" to now(), "undone_name" to me.user.fio()))
        call.reply(obj("message" to "Отменено: ${e.str("title")}"))
    }

    // ── Согласие на съёмку ──
    get("photo-consent") {
        call.staff(pool, "admin", "owner")
        val state = call.request.queryParameters["state"] ?: "allowed"
        val athletes = pool.db.table("athletes").all().filterNot { it.bool("archived") }
        fun stateOf(a: JsonObject) = when ((a["photo_consent"] as? JsonPrimitive)?.content) { "true" -> "allowed"; "false" -> "refused"; else -> "unasked" }
        val families = athletes.mapNotNull { it.str("parent_id") }.distinct()
        call.reply(obj(
            "items" to athletes.filter { stateOf(it) == state }.map { a ->
                val parent = pool.db.users[a.str("parent_id").orEmpty()]
                obj("id" to a.id, "athlete_id" to a.id, "name" to a.fio(), "group_name" to a.groupNames().firstOrNull(),
                    "parent" to parent?.fio(), "phone" to parent?.str("phone"), "answered_at" to a.str("photo_consent_at"))
            },
            "totals" to obj("families" to families.size,
                "answered" to families.count { f -> athletes.any { it.str("parent_id") == f && stateOf(it) != "unasked" } },
                "allowed" to athletes.count { stateOf(it) == "allowed" }, "refused" to athletes.count { stateOf(it) == "refused" },
                "unasked" to athletes.count { stateOf(it) == "unasked" }),
        ))
    }
}
