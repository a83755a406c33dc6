// Stand-in for the pool's API server: the signed-in user's profile, account deletion and children.
package ru.pelvovan.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject

private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")

/** Roles whose accounts the club closes; their owners can't delete them. */
private val STAFF = setOf("coach", "admin", "owner", "accountant", "support", "editor")

/** The main parent or a second parent (guardian) of this athlete. */
fun JsonObject.isFamilyOf(userId: String) = str("parent_id") == userId || userId in strings("guardian_ids")

fun Pool.athletesOf(userId: String): List<JsonObject> =
    db.table("athletes").find { it.isFamilyOf(userId) && !it.bool("archived") }

/** A client account with no children, which a phone change may take over. */
private fun Pool.isEmptyAccount(user: JsonObject) =
    user.roles().none { it in STAFF } && athletesOf(user.id).isEmpty()

fun Route.meRoutes(pool: Pool) {
    patch("me") {
        val me = call.caller(pool)
        val body = call.body()
        val changes = mutableMapOf<String, Any?>()
        body.str("first_name")?.let { changes["first_name"] = it.trim() }
        body.str("last_name")?.let { changes["last_name"] = it.trim() }
        body.str("email")?.trim()?.let {
            if (it.isNotEmpty() && !EMAIL.matches(it)) badRequest("Проверьте адрес почты")
            changes["email"] = it
        }
        var released: String? = null
        val phone = body.str("phone")?.let(::digits)
        if (phone != null && phone != digits(me.user.str("phone"))) {
            if (body.str("current_password") != me.user.str("password")) badRequest("Пароль введён неверно", "wrong_password")
            if (phone.length != 11 || !phone.startsWith("7")) badRequest("Номер телефона: 10 цифр после +7")
            val holder = pool.db.users.first { digits(it.str("phone")) == phone && !it.bool("deleted") }
            if (holder != null) {
                if (!pool.isEmptyAccount(holder)) {
                    throw ApiFail(HttpStatusCode.Conflict, "phone_taken", "Этот номер уже занят другой учётной записью")
                }
                pool.db.users.update(holder.id, mapOf("deleted" to true))
                pool.tokens.revokeUser(holder.id)
                released = holder.id
            }
            changes["phone"] = phone
            pool.tokens.revokeUser(me.id, keep = me.login)
        }
        pool.db.users.update(me.id, changes)
        call.reply(obj("ok" to true, "released" to released))
    }
    get("me/deletion") {
        val me = call.caller(pool)
        val staff = me.user.roles().any { it in STAFF }
        val kids = pool.athletesOf(me.id).map { "${it.str("first_name")} ${it.str("last_name").orEmpty()}".trim() }
        call.reply(obj(
            "can_delete" to !staff,
            "refusal" to if (staff) "Учётную запись сотрудника закрывает владелец клуба." else null,
            "warnings" to if (staff) emptyList() else listOfNotNull(
                kids.takeIf { it.isNotEmpty() }?.let { "Анкеты детей будут удалены: ${it.joinToString(", ")}" },
                "Данные сотрём через 30 дней; до этого можно передумать, позвонив в бассейн.",
            ),
        ))
    }
    post("me/deletion") {
        val me = call.caller(pool)
        if (me.user.roles().any { it in STAFF }) forbidden("Учётную запись сотрудника закрывает владелец клуба.")
        if (call.body().str("password") != me.user.str("password")) badRequest("Пароль введён неверно", "wrong_password")
        val eraseAt = Instant.now().plus(30, ChronoUnit.DAYS).toString()
        pool.db.users.update(me.id, mapOf("deleted" to true, "erase_at" to eraseAt))
        pool.tokens.revokeUser(me.id)
        call.reply(obj("ok" to true, "erase_at" to eraseAt))
    }
    post("me/proof_of_seeing_profile") {
        val me = call.caller(pool)
        pool.db.users.update(me.id, mapOf("profile_seen_at" to now()))
        call.ok()
    }

    val athletes = pool.db.table("athletes")
    fun mine(me: Caller, id: String?) =
        athletes[id.orEmpty()]?.takeIf { it.str("parent_id") == me.id && !it.bool("archived") } ?: notFound("Спортсмен не найден")
    get("me/athletes") {
        val me = call.caller(pool)
        call.reply(obj("items" to pool.athletesOf(me.id).map {
            it + mapOf("parent_role" to if (it.str("parent_id") == me.id) "main" else "guardian")
        }))
    }
    patch("me/athletes/{id}") {
        val me = call.caller(pool)
        val row = mine(me, call.parameters["id"])
        val body = call.body()
        // The app sends the first name as "name".
        val changes = body.without("id", "parent_id", "guardian_ids", "archived", "name") +
            listOfNotNull(body["name"]?.let { "first_name" to it }).toMap()
        call.reply(athletes.update(row.id, changes))
    }
    // Removing a child is a request: the admin takes the child off the list.
    delete("me/athletes/{id}") {
        val me = call.caller(pool)
        val a = mine(me, call.parameters["id"])
        val row = pool.db.table("requests").add(obj("kind" to "remove_child", "user_id" to me.id, "athlete_id" to a.id,
            "athlete_name" to listOfNotNull(a.str("first_name"), a.str("last_name")).joinToString(" "),
            "who" to listOfNotNull(a.str("last_name"), a.str("first_name")).joinToString(" "),
            "author_phone" to me.user.str("phone"), "status" to "pending", "submitted_at" to now()))
        pool.requestSent(me, row)
        call.ok()
    }
}
