// Stand-in for the pool's API server: the owner's staff, shifts, finance and analytics, and staff search.
package ru.pelvovan.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject

/** Roles that may search. */
private val SEARCHERS = arrayOf("admin", "owner", "coach", "support", "accountant", "editor")

/** Roles that may reset a password or change a login phone found in search. */
private val ACCOUNT_KEEPERS = arrayOf("admin", "owner", "support")

private fun JsonObject.person(): String =
    listOf(str("last_name"), str("first_name"), str("middle_name")).filterNot { it.isNullOrBlank() }.joinToString(" ")

private fun JsonObject.money(key: String): Double = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0

private fun ApplicationCall.param(name: String): String? = request.queryParameters[name]?.takeIf { it.isNotBlank() }

/** The period of a finance call: blank bounds are this month up to today. */
private fun ApplicationCall.period(): Pair<String, String> {
    val today = LocalDate.now()
    return (param("from") ?: today.withDayOfMonth(1).toString()) to (param("to") ?: today.toString())
}

/** Payment methods as the money screens name them. */
private val METHODS = mapOf("cash" to "наличные", "card" to "карта", "transfer" to "перевод", "qr" to "по QR", "online" to "онлайн")

/** Roles as the owner's staff screens name them (an unknown role reads as a client). */
private val ROLE_TITLES = mapOf("coach" to "Тренер", "admin" to "Администратор", "accountant" to "Бухгалтерия", "support" to "Техподдержка",
    "editor" to "Редактор блога", "owner" to "Владелец")

/** Group disciplines as the office's group form names them; plain swimming (classic, or none known) reads «плавание». */
private val DISCIPLINES = mapOf("fins" to "в ластах", "sync" to "синхронное", "preschool" to "дошкольники", "aqua" to "аквааэробика")

/** "yyyy-MM" of the call's month, this month when none. */
private fun ApplicationCall.month(): String = param("month") ?: YearMonth.now().toString()

/** Search sections: words that find them, title, tab and the roles that see them. */
private class Page(val words: List<String>, val title: String, val tab: String, val roles: Set<String>)

private val PAGES = listOf(
    Page(listOf("оплат", "деньг", "касс"), "Оплаты", "money", setOf("admin", "owner", "accountant")),
    Page(listOf("квитанц", "чек"), "Квитанции", "receipts", setOf("admin", "owner", "accountant")),
    Page(listOf("поддерж", "обращен"), "Техподдержка", "support", setOf("admin", "owner", "support")),
    Page(listOf("уведомл"), "Уведомления", "messages", setOf("admin", "owner", "coach", "support", "accountant", "editor")),
    Page(listOf("новост", "блог"), "Новости", "news", setOf("admin", "owner", "editor")),
    Page(listOf("групп"), "Группы", "groups", setOf("admin", "owner")),
    Page(listOf("журнал"), "Журнал", "journal", setOf("admin", "owner")),
)

fun Route.staffRoutes(pool: Pool) {
    val users = pool.db.users
    val groups = pool.db.table("groups")
    val sessions = pool.db.table("sessions")
    val expenses = pool.db.table("expenses")
    val categories = pool.db.table("expense_categories")
    val receipts = pool.db.table("receipts")
    fun staffUsers() = users.find { u -> !u.bool("deleted") && u.roles().any { it != "client" } }
    fun coaches() = staffUsers().filter { "coach" in it.roles() }
    fun groupsOf(coachId: String) = groups.find { it.str("coach_id") == coachId && it["archived"].isNullish() }
    fun sessionsOf(coach: JsonObject) = sessions.find { groups[it.str("group_id").orEmpty()]?.str("coach_id") == coach.id }
    /** A coach's sessions held in [month] ("yyyy-MM"): not canceled, started by the pool's clock. */
    fun heldIn(coach: JsonObject, month: String) = sessionsOf(coach).filter {
        it.str("date").orEmpty().startsWith(month) && started(it) && it.str("status") != "canceled"
    }
    fun member(id: String) = users[id]?.takeUnless { it.bool("deleted") } ?: notFound("Сотрудник не найден")
    fun autoMark(u: JsonObject) = (u.str("last_name").orEmpty().take(1) + u.str("first_name").orEmpty().take(1)).uppercase()
    val payments = pool.db.table("payments")
    val athletes = pool.db.table("athletes")
    /** The register's marks of a child who came («был», «опоздал»). */
    fun came() = pool.db.table("bookings").find { it.str("status") in setOf("attended", "late") }
    fun parentOf(athleteId: String?) = athletes[athleteId.orEmpty()]?.str("parent_id")
    /** A coach's income from [held] sessions: each visit writes off its share of the child's paid month (the month's
     *  payments over the sessions of the child's group that month). */
    fun income(held: List<JsonObject>): Double = came().sumOf { m ->
        val s = held.firstOrNull { it.id == m.str("session_id") } ?: return@sumOf 0.0
        val month = s.str("date").orEmpty().take(7)
        val paid = payments.find { it.str("athlete_id") == m.str("athlete_id") && it.str("month") == "$month-01" }.sumOf { it.money("amount") }
        paid / sessions.find { it.str("group_id") == s.str("group_id") && it.str("date").orEmpty().startsWith(month) && it.str("status") != "canceled" }.size
    }
    /** What a receipt still waits for: its amount less the payments for its month. */
    fun owed(r: JsonObject) = maxOf(0.0, r.money("amount") -
        payments.find { it.str("athlete_id") == r.str("athlete_id") && it.str("month") == "${r.str("period")}-01" }.sumOf { it.money("amount") })

    // ── Персонал ── (GET staff/members is in Shared.kt; POST: the admin's routes file has it too)
    post("staff/members") {
        call.staff(pool, "owner", "admin")
        val b = call.body()
        val phone = digits(b.need("phone"))
        if (users.first { digits(it.str("phone")) == phone && !it.bool("deleted") } != null) badRequest("Этот номер уже занят")
        val roles = b.strings("roles").ifEmpty { listOf(b.str("role") ?: "coach") }
        users.add(obj("phone" to phone, "password" to "123456", "password_is_default" to true, "roles" to roles,
            "last_name" to b.str("last_name"), "first_name" to b.str("first_name"), "middle_name" to b.str("middle_name")))
        call.reply(obj("ok" to true), HttpStatusCode.Created)
    }
    get("dashboard/owner") {
        call.staff(pool, "owner")
        val clients = users.find { !it.bool("deleted") && "client" in it.roles() }
        call.reply(obj(
            "people" to obj("athletes" to pool.db.table("athletes").all().size, "families" to clients.size,
                "coaches" to coaches().size, "admins" to staffUsers().count { "admin" in it.roles() }),
            "money" to obj("billed" to receipts.all().sumOf { it.money("amount") }, "paid" to payments.all().sumOf { it.money("amount") }),
            "lessons" to obj("today" to sessions.find { it.str("date") == LocalDate.now().toString() }.size, "month" to sessions.all().size),
            "coaches" to coaches().map { c ->
                obj("coach_id" to c.id, "name" to c.person(), "groups" to groupsOf(c.id).size,
                    "athletes" to pool.db.table("athletes").find { a -> a.groupIds().any { it in groupsOf(c.id).map { g -> g.id } } }.size,
                    "month_lessons" to heldIn(c, YearMonth.now().toString()).size)
            },
        ))
    }
    get("staff/coaches") {
        call.staff(pool, "owner", "admin")
        call.reply(obj("items" to coaches().map {
            obj("id" to it.id, "name" to it.person(), "mark" to (it.str("schedule_mark") ?: autoMark(it)),
                "schedule_mark" to it.str("schedule_mark"), "groups" to groupsOf(it.id).size)
        }))
    }
    patch("staff/coaches/{id}/mark") {
        call.staff(pool, "owner")
        val coach = member(call.parameters["id"]!!)
        val own = call.body().str("mark")?.trim()?.takeIf { it.isNotEmpty() }
        users.update(coach.id, mapOf("schedule_mark" to own))
        call.reply(obj("own" to own, "mark" to (own ?: autoMark(coach))))
    }
    patch("staff/members/{id}") {
        call.staff(pool, "owner")
        val id = member(call.parameters["id"]!!).id
        val b = call.body()
        val changes = listOf("last_name", "first_name", "middle_name").mapNotNull { k -> b.str(k)?.let { k to it.trim() } }.toMap() +
            listOfNotNull(b.str("phone")?.let { "phone" to digits(it) }).toMap()
        changes["phone"]?.let { phone ->
            if (users.first { it.id != id && digits(it.str("phone")) == phone && !it.bool("deleted") } != null) badRequest("Этот номер уже занят")
        }
        users.update(id, changes)
        call.ok()
    }
    delete("staff/members/{id}") {
        call.staff(pool, "owner")
        val user = member(call.parameters["id"]!!)
        val held = groupsOf(user.id)
        if (held.isNotEmpty()) {
            return@delete call.reply(obj("ok" to false, "reason" to "has_groups", "groups" to held.map { obj("id" to it.id, "name" to it.str("name")) }))
        }
        users.update(user.id, mapOf("deleted" to true, "roles" to emptyList<String>()))
        pool.tokens.revokeUser(user.id)
        call.ok()
    }
    post("staff/users/{id}/roles") {
        call.staff(pool, "owner")
        val user = member(call.parameters["id"]!!)
        val role = call.body().need("role")
        if (role !in setOf("coach", "admin", "support", "accountant", "editor")) badRequest("Эту роль выдать нельзя")
        val roles = (user.roles() + role).distinct()
        users.update(user.id, mapOf("roles" to roles))
        call.reply(obj("roles" to roles))
    }
    delete("staff/users/{id}/roles/{role}") {
        call.staff(pool, "owner")
        val user = member(call.parameters["id"]!!)
        val roles = user.roles() - call.parameters["role"]!!
        if (roles.isEmpty()) badRequest("Последнюю роль снять нельзя")
        users.update(user.id, mapOf("roles" to roles))
        call.reply(obj("roles" to roles))
    }

    // ── Смены ──
    get("staff/board") {
        call.staff(pool, "owner")
        val today = LocalDate.now().toString()
        call.reply(obj("items" to coaches().map { c ->
            obj("coach_id" to c.id, "name" to c.person(), "rate_per_session" to c.str("rate_per_session"),
                "rate_per_attendee" to c.str("rate_per_attendee"), "shift_started_at" to c.str("shift_started_at"),
                "sessions_today" to sessionsOf(c).count { it.str("date") == today }, "groups_count" to groupsOf(c.id).size)
        }))
    }
    post("staff/coaches/{id}/call") {
        call.staff(pool, "owner")
        val coach = member(call.parameters["id"]!!)
        val text = call.body().str("text").orEmpty().ifBlank { "Подойдите, пожалуйста, в бассейн" }
        pool.notify(coach.id, "staff_call", "Вызов от владельца", text, mapOf("type" to "staff_call"))
        call.ok()
    }
    post("staff/coaches/{id}/rate") {
        call.staff(pool, "owner")
        val coach = member(call.parameters["id"]!!)
        val b = call.body()
        val perSession = b["rate_per_session"]?.let { (it as? kotlinx.serialization.json.JsonPrimitive)?.content?.toDoubleOrNull() }
            ?: badRequest("Не задана ставка за тренировку")
        val perAttendee = (b["rate_per_attendee"] as? kotlinx.serialization.json.JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0
        users.update(coach.id, mapOf("rate_per_session" to perSession.toString(), "rate_per_attendee" to perAttendee.toString()))
        call.ok()
    }

    // ── Финансы ──
    fun spent(from: String, to: String) = expenses.find { (it.str("spent_on") ?: "") in from..to }
    fun paid(from: String, to: String) = payments.find { (it.str("paid_at") ?: "") in from..to }
    get("finance/report") {
        call.staff(pool, "owner")
        val (from, to) = call.period()
        val income = paid(from, to).sumOf { it.money("amount") }
        val cost = spent(from, to)
        val expense = cost.sumOf { it.money("amount") }
        val months = (11 downTo 0).map { YearMonth.now().minusMonths(it.toLong()).toString() }
        call.reply(obj(
            "from" to from, "to" to to, "income" to income, "expense" to expense, "profit" to income - expense,
            "margin_percent" to if (income > 0) ((income - expense) / income * 100).toInt() else null,
            "payments_count" to paid(from, to).size,
            "monthly" to months.map { m ->
                obj("month" to m, "income" to payments.find { it.str("paid_at").orEmpty().startsWith(m) }.sumOf { it.money("amount") }.toString(),
                    "expense" to expenses.find { it.str("spent_on").orEmpty().startsWith(m) }.sumOf { it.money("amount") }.toString())
            },
            "by_category" to cost.groupBy { it.str("category_id") }.map { (id, rows) ->
                val cat = id?.let { categories[it] }
                obj("name" to (cat?.str("name") ?: "Без статьи"), "kind" to cat?.str("kind"), "amount" to rows.sumOf { it.money("amount") }.toString())
            },
        ))
    }
    get("finance/by-coach") {
        call.staff(pool, "owner")
        val (from, to) = call.period()
        call.reply(obj("items" to coaches().map { c ->
            val held = sessionsOf(c).filter { (it.str("date") ?: "") in from..to && started(it) && it.str("status") != "canceled" }
            val rate = c.str("rate_per_session")?.toDoubleOrNull() ?: 0.0
            obj("coach_id" to c.id, "coach_name" to c.person(), "sessions" to held.size,
                "attendances" to came().count { m -> held.any { it.id == m.str("session_id") } }, "income" to income(held).toString(),
                "payroll" to (held.size * rate).toString(),
                "paid_out" to spent(from, to).filter { it.str("coach_user_id") == c.id }.sumOf { it.money("amount") }.toString())
        }))
    }
    get("finance/expenses") {
        call.staff(pool, "owner")
        val (from, to) = call.period()
        call.reply(obj("items" to spent(from, to).sortedByDescending { it.str("spent_on") }.map { e ->
            obj("id" to e.id, "category" to (e.str("category_id")?.let { categories[it]?.str("name") } ?: ""),
                "amount" to e.money("amount").toString(), "spent_on" to e.str("spent_on"), "comment" to e.str("comment"),
                "coach_name" to e.str("coach_user_id")?.let { users[it]?.person() })
        }))
    }
    post("finance/expenses") {
        call.staff(pool, "owner")
        val b = call.body()
        val category = categories[b.need("category")] ?: badRequest("Статья расхода не найдена")
        val amount = (b["amount"] as? kotlinx.serialization.json.JsonPrimitive)?.content?.toDoubleOrNull()?.takeIf { it > 0 }
            ?: badRequest("Сумма должна быть больше нуля")
        val coach = b.str("coach_user_id")
        if (category.str("kind") == "salary" && coach == null) badRequest("Выплата тренеру — укажите получателя")
        val row = expenses.add(obj("category_id" to category.id, "amount" to amount.toString(),
            "spent_on" to (b.str("date") ?: LocalDate.now().toString()), "coach_user_id" to coach, "comment" to b.str("comment")))
        call.reply(obj("ok" to true, "id" to row.id), HttpStatusCode.Created)
    }
    get("finance/categories") {
        call.staff(pool, "owner")
        call.reply(obj("items" to categories.all()))
    }
    get("finance/ltv") {
        call.staff(pool, "owner")
        val rows = payments.all().groupBy { it.str("athlete_id") }.mapNotNull { (id, paid) ->
            val athlete = id?.let { pool.db.table("athletes")[it] } ?: return@mapNotNull null
            val total = paid.sumOf { it.money("amount") }
            obj("athlete_id" to athlete.id, "athlete_name" to listOfNotNull(athlete.str("first_name"), athlete.str("last_name")).joinToString(" "),
                "contact_name" to athlete.str("parent_id")?.let { users[it]?.person() }, "total_paid" to total.toString(),
                "payments" to paid.size, "avg_per_month" to (total / paid.mapNotNull { it.str("month") }.distinct().size).toString(),
                "last_visit" to came().filter { it.str("athlete_id") == athlete.id }.mapNotNull { sessions[it.str("session_id").orEmpty()]?.str("date") }.maxOrNull())
        }.sortedByDescending { it.money("total_paid") }
        val limit = call.param("limit")?.toIntOrNull() ?: 8
        call.reply(obj("items" to rows.take(limit), "summary" to obj("clients" to rows.size,
            "avg_ltv" to rows.map { it.money("total_paid") }.average().takeIf { !it.isNaN() }?.toString())))
    }
    get("finance/churn") {
        call.staff(pool, "owner")
        // By the register: who came in a month; «ушли» came the month before and not once in it. Newest first.
        val cameIn = came().groupBy({ sessions[it.str("session_id").orEmpty()]?.str("date")?.take(7) }, { it.str("athlete_id") }).mapValues { it.value.toSet() }
        call.reply(obj("items" to (0L..11L).map { YearMonth.now().minusMonths(it) }.map { m ->
            val here = cameIn[m.toString()].orEmpty()
            obj("month" to m.toString(), "active" to here.size, "churned" to (cameIn[m.minusMonths(1).toString()].orEmpty() - here).size)
        }))
    }

    // ── Аналитика ──
    get("analytics/today") {
        call.staff(pool, "owner")
        val day = LocalDate.now()
        val today = day.toString()
        val held = sessions.find { it.str("status") != "canceled" }
        val todays = held.filter { it.str("date") == today && started(it) }
        val marked = pool.db.table("bookings").all().mapNotNull { it.str("session_id") }.toSet()
        val owing = receipts.find { it.str("period").orEmpty() <= YearMonth.now().toString() && owed(it) > 0 }
        val bank = pool.db.table("bank").all()
        val pending = pool.db.table("requests").find { it.str("status") == "pending" }
        val certs = pool.db.table("certificates").all()
        // «Не ходят»: children whose groups trained in the last 30 days and who did not come once.
        val month = held.filter { it.str("date").orEmpty() in day.minusDays(30).toString()..<today }
        val cameNow = came().filter { m -> month.any { it.id == m.str("session_id") } }.mapNotNull { it.str("athlete_id") }.toSet()
        val absent = athletes.find { a -> !a.bool("archived") && a.id !in cameNow && month.any { it.str("group_id") in a.groupIds() } }
        call.reply(obj("day" to today,
            "debt" to obj("amount" to owing.sumOf(::owed), "families" to owing.mapNotNull { parentOf(it.str("athlete_id")) }.distinct().size),
            "statement" to obj("unmatched" to bank.count { it.str("state") == "open" }, "last_at" to bank.mapNotNull { it.str("created_at") }.maxOrNull()),
            "requests" to obj("open" to pending.size, "today" to pending.count { (it.str("submitted_at") ?: it.str("created_at")).orEmpty().startsWith(today) }),
            "absence" to absent.size,
            "certificates" to obj("pending" to certs.count { it.str("status") == "pending" },
                "expiring" to certs.count { it.str("status") == "approved" && it.str("valid_to").orEmpty() in today..day.plusDays(30).toString() }),
            "register" to obj("marked" to todays.count { it.id in marked }, "unmarked" to todays.count { it.id !in marked })))
    }
    get("analytics/usage") {
        call.staff(pool, "owner")
        val days = call.param("days")?.toIntOrNull() ?: 30
        val since = Instant.now().minus(days.toLong(), ChronoUnit.DAYS)
        val signins = pool.db.table("signins").find { Instant.parse(it.str("created_at")) >= since }
        call.reply(obj("ready" to true, "days" to days, "users" to signins.mapNotNull { it.str("user_id") }.distinct().size, "sessions" to signins.size))
    }
    get("analytics/money") {
        call.staff(pool, "owner")
        val month = call.month()
        val billed = receipts.find { it.str("period") == month }
        val paidRows = payments.find { it.str("month") == "$month-01" }
        val (billedSum, paidSum) = billed.sumOf { it.money("amount") } to paidRows.sumOf { it.money("amount") }
        val families = billed.mapNotNull { parentOf(it.str("athlete_id")) }.toSet()
        val owing = billed.filter { owed(it) > 0 }.mapNotNull { parentOf(it.str("athlete_id")) }.toSet()
        val payers = paidRows.mapNotNull { parentOf(it.str("athlete_id")) }.distinct().size
        val byHand = paidRows.filter { it.str("bank_id") == null }
        call.reply(obj("month" to month, "billed" to billedSum, "paid" to paidSum,
            "closed_percent" to if (billedSum > 0) (paidSum / billedSum * 100).toInt() else null, "debt" to billed.sumOf(::owed),
            "receipts" to billed.size, "families" to families.size, "families_paid" to (families - owing).size,
            "avg_family" to if (payers > 0) paidSum / payers else 0.0,
            "by_hand" to obj("count" to byHand.size, "amount" to byHand.sumOf { it.money("amount") }),
            "sources" to paidRows.groupBy { it.str("method") }.map { (m, rows) ->
                obj("source" to (METHODS[m] ?: m ?: "не указан"), "amount" to rows.sumOf { it.money("amount") }, "count" to rows.size)
            }))
    }
    get("analytics/club") {
        call.staff(pool, "owner")
        call.reply(obj("month" to call.month(), "athletes" to pool.db.table("athletes").all().size,
            "groups" to groups.all().size, "coaches" to coaches().size))
    }
    get("analytics/mix") {
        call.staff(pool, "owner")
        call.reply(obj("month" to call.month(), "directions" to groups.all().groupBy { DISCIPLINES[it.str("discipline")] ?: "плавание" }.map { (d, gs) ->
            obj("title" to d, "groups" to gs.size, "athletes" to athletes.find { a -> !a.bool("archived") && a.groupIds().any { id -> gs.any { it.id == id } } }.size)
        }))
    }
    get("analytics/coaches") {
        call.staff(pool, "owner")
        val month = call.month()
        call.reply(obj("month" to month, "items" to coaches().map { c ->
            val held = heldIn(c, month)
            obj("coach_id" to c.id, "coach_name" to c.person(), "sessions" to held.size,
                "attendances" to came().count { m -> held.any { it.id == m.str("session_id") } }, "income" to income(held).toString())
        }))
    }

    // ── Поиск ──
    suspend fun ApplicationCall.search(q: String, limit: Int?, only: String?) {
        val me = staff(pool, *SEARCHERS)
        val words = q.lowercase().split(' ').filter { it.isNotBlank() }
        val action = when {
            words.any { it.startsWith("парол") } -> "password_reset"
            words.any { it.startsWith("телефон") || it.startsWith("номер") } -> "phone_change"
            else -> null
        }
        val terms = words.filterNot { it.startsWith("парол") || it.startsWith("телефон") || it.startsWith("номер") }
        fun matches(text: String, phone: String?) = terms.isNotEmpty() && terms.all { t ->
            text.lowercase().contains(t) || (digits(t).length >= 3 && digits(phone).contains(digits(t)))
        }
        val people = users.find { !it.bool("deleted") && it.id != me.id && matches(it.person(), it.str("phone")) }.map { u ->
            val client = u.roles() == listOf("client")
            obj("title" to u.person(), "subtitle" to u.roles().joinToString(", ") { ROLE_TITLES[it] ?: "Клиент" }, "phone" to u.str("phone"),
                "target" to obj("kind" to if (client) "parent" else "staff", "id" to u.id, "q" to u.person(), "name" to u.person(),
                    "athlete_ids" to pool.athletesOf(u.id).map { it.id },
                    // Support has no client card: a person found by name offers the password reset.
                    "action" to (action ?: "password_reset".takeIf { me.role == "support" }).takeIf { me.role in ACCOUNT_KEEPERS }))
        }
        val kids = pool.db.table("athletes").find { matches(listOfNotNull(it.str("first_name"), it.str("last_name")).joinToString(" "), null) }.map {
            val name = listOfNotNull(it.str("last_name"), it.str("first_name")).joinToString(" ")
            obj("title" to name, "subtitle" to it.str("birth_year"), "target" to obj("kind" to "athlete", "id" to it.id, "q" to name))
        }
        // Blog titles, for the roles that keep the blog.
        fun blog(table: String, kind: String) = if (me.role !in setOf("admin", "owner", "editor")) emptyList() else
            pool.db.table(table).find { matches(it.str("title").orEmpty(), null) }.map {
                obj("title" to it.str("title"), "target" to obj("kind" to kind, "id" to it.id))
            }
        val pages = PAGES.filter { p -> me.role in p.roles && words.any { w -> p.words.any { w.startsWith(it) } } }.map {
            obj("title" to it.title, "target" to obj("kind" to "tab", "tab" to it.tab))
        } + listOfNotNull(obj("title" to "Профиль", "target" to obj("kind" to "profile")).takeIf { words.any { it.startsWith("профил") } })
        val max = limit ?: 5
        val kinds = listOf(Triple("people", "Люди", people), Triple("athlete", "Дети", kids), Triple("tab", "Разделы", pages),
            Triple("article", "Статьи", blog("articles", "article")), Triple("news", "Новости", blog("news", "news")))
            .filter { only == null || it.first == only }
        val cards = listOfNotNull(action?.takeIf { me.role in ACCOUNT_KEEPERS && people.isNotEmpty() }?.let {
            obj("intent" to it, "topic" to "учётная запись", "who" to "Поиск",
                "title" to if (it == "password_reset") "Сбросить пароль" else "Сменить номер для входа", "rows" to people.take(max))
        })
        reply(obj("q" to q, "cards" to cards, "groups" to kinds.map { (kind, title, items) ->
            obj("kind" to kind, "title" to title, "items" to items.take(max), "more" to (items.size > max))
        }))
    }
    post("search") {
        val b = call.body()
        call.search(b.need("q"), b.str("limit")?.toIntOrNull() ?: (b["limit"] as? kotlinx.serialization.json.JsonPrimitive)?.content?.toIntOrNull(), b.str("only"))
    }
    get("search") { call.search(call.param("q") ?: badRequest("Пустой запрос"), call.param("limit")?.toIntOrNull(), call.param("only")) }
    post("search/answer") {
        val me = call.caller(pool)
        pool.db.table("search_feedback").add(call.body() + mapOf("user_id" to me.id))
        call.ok()
    }

    // ── Учётная запись из поиска ──
    post("staff/users/{id}/password-reset") {
        call.staff(pool, *ACCOUNT_KEEPERS, "coach").also { pool.coachMayKeep(it, call.parameters["id"]!!) }
        val user = member(call.parameters["id"]!!)
        val temp = (100000 + SecureRandom().nextInt(900000)).toString()
        users.update(user.id, mapOf("password" to temp, "password_is_default" to true))
        pool.tokens.revokeUser(user.id)
        call.reply(obj("password" to temp, "user" to obj("id" to user.id, "name" to user.person(), "phone" to user.str("phone"))))
    }
    post("staff/users/{id}/phone") {
        call.staff(pool, *ACCOUNT_KEEPERS, "coach").also { pool.coachMayKeep(it, call.parameters["id"]!!) }
        val user = member(call.parameters["id"]!!)
        val phone = digits(call.body().need("phone"))
        if (phone.length != 11) badRequest("Номер — 11 цифр")
        val holder = users.first { it.id != user.id && !it.bool("deleted") && digits(it.str("phone")) == phone }
        if (holder != null && (holder.roles().any { it != "client" } || pool.athletesOf(holder.id).isNotEmpty())) {
            badRequest("Этим номером уже входит ${holder.person()}")
        }
        holder?.let { users.update(it.id, mapOf("phone" to "", "deleted" to true)) }
        users.update(user.id, mapOf("phone" to phone))
        call.reply(obj("phone" to phone, "released" to holder?.let { obj("name" to it.person(), "phone" to phone) }))
    }
}
