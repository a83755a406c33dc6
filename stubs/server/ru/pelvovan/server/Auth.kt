// Stand-in for the pool's API server: sign-in, tokens, roles and passwords.
package ru.pelvovan.server

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject

/** One signed-in device: a refresh token and its current access token share it. */
class Login(val id: String, val userId: String, @Volatile var role: String)

/** The signed-in caller of a request. */
class Caller(val login: Login, val user: JsonObject) {
    val id get() = login.userId
    val role get() = login.role
}

class Tokens(private val accessTtl: Duration) {
    private class Access(val login: Login, val expires: Instant)

    private val access = ConcurrentHashMap<String, Access>()
    private val refresh = ConcurrentHashMap<String, Login>()
    private val random = SecureRandom()

    private fun token(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** New access and refresh tokens for [login]; the login's earlier tokens stop working. */
    fun issue(login: Login): Pair<String, String> {
        revoke(login)
        val pair = token() to token()
        access[pair.first] = Access(login, Instant.now() + accessTtl)
        refresh[pair.second] = login
        return pair
    }

    fun byAccess(token: String): Login? = access[token]?.takeIf { it.expires.isAfter(Instant.now()) }?.login

    fun byRefresh(token: String): Login? = refresh[token]

    fun revoke(login: Login) {
        access.values.removeIf { it.login === login }
        refresh.values.removeIf { it === login }
    }

    /** Ends every login of [userId] except [keep]. */
    fun revokeUser(userId: String, keep: Login? = null) {
        access.values.removeIf { it.login.userId == userId && it.login !== keep }
        refresh.values.removeIf { it.userId == userId && it !== keep }
    }

    val ttlSeconds get() = accessTtl.seconds
}

fun unauthorized(message: String = "Войдите снова"): Nothing =
    throw ApiFail(HttpStatusCode.Unauthorized, "unauthorized", message)

/** The caller named by the Bearer token; 401 when it is missing, expired or revoked. */
fun ApplicationCall.caller(pool: Pool): Caller {
    val token = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")?.trim() ?: unauthorized()
    val login = pool.tokens.byAccess(token) ?: unauthorized()
    val user = pool.db.users[login.userId]?.takeUnless { it.bool("deleted") } ?: unauthorized()
    return Caller(login, user)
}

/** The caller, who must hold one of [roles] as the active role. */
fun ApplicationCall.staff(pool: Pool, vararg roles: String): Caller =
    caller(pool).also { if (it.role !in roles) forbidden() }

fun JsonObject.roles(): List<String> = strings("roles").ifEmpty { listOfNotNull(str("role")) }

/** A phone's digits as stored: "8…" and ten bare digits become "7…", as the app's login sends them. */
fun digits(phone: String?): String = phone.orEmpty().filter(Char::isDigit).let {
    if (it.length == 11 && it.startsWith("8")) "7" + it.drop(1) else if (it.length == 10) "7$it" else it
}

/** The user as `auth/me` shows it: no password, passport or birth date. */
fun JsonObject.profile(role: String? = null): JsonObject {
    val first = str("first_name").orEmpty()
    val last = str("last_name").orEmpty()
    return without("password", "passport", "birth_date") + mapOf(
        "role" to (role ?: roles().first()),
        "roles" to roles(),
        "full_name" to listOf(last, first).filter { it.isNotBlank() }.joinToString(" "),
        "name" to listOf(first, last).filter { it.isNotBlank() }.joinToString(" "),
        "password_is_default" to bool("password_is_default"),
    )
}

private val loginIds = java.util.concurrent.atomic.AtomicLong(1)

fun Pool.tokensFor(login: Login): JsonObject {
    val (access, refresh) = tokens.issue(login)
    val user = db.users[login.userId]!!
    return obj(
        "access_token" to access,
        "refresh_token" to refresh,
        "token_type" to "bearer",
        "expires_in" to tokens.ttlSeconds,
        "role" to login.role,
        "roles" to user.roles(),
        "user_id" to login.userId,
        "password_is_default" to user.bool("password_is_default"),
    )
}

private fun mask(email: String): String =
    email.substringBefore('@').take(1) + "***@" + email.substringAfter('@')

/** Birth date as ISO "yyyy-MM-dd"; "dd.MM.yyyy" and eight bare digits (ddMMyyyy) are accepted too. */
private fun isoDate(raw: String?): String? {
    val d = raw.orEmpty().trim()
    if (Regex("""\d{4}-\d{2}-\d{2}""").matches(d)) return d
    val n = d.filter(Char::isDigit).takeIf { it.length == 8 } ?: return null
    return "${n.substring(4)}-${n.substring(2, 4)}-${n.take(2)}"
}

/** A temporary password: set, flagged as default, "mailed" (kept in the mail table and printed). */
private fun Pool.sendTemporaryPassword(user: JsonObject, email: String) {
    val temp = (100000 + SecureRandom().nextInt(900000)).toString()
    val id = user.str("id")!!
    db.users.update(id, mapOf("password" to temp, "password_is_default" to true, "email" to email))
    tokens.revokeUser(id)
    db.table("mail").add(obj("to" to email, "user_id" to id, "text" to "Временный пароль: $temp"))
    println("[pool-server] mail to $email: временный пароль $temp")
}

fun Route.authRoutes(pool: Pool) {
    post("auth/login") {
        val body = call.body()
        val phone = digits(body.str("phone"))
        val user = pool.db.users.first { digits(it.str("phone")) == phone && !it.bool("deleted") }
        if (user == null || user.str("password") != body.str("password")) {
            throw ApiFail(HttpStatusCode.Unauthorized, "bad_credentials", "Неверный номер телефона или пароль")
        }
        val login = Login("l${loginIds.getAndIncrement()}", user.str("id")!!, user.roles().first())
        pool.db.table("signins").add(obj("user_id" to login.userId))  // the owner's usage figures count these
        call.reply(pool.tokensFor(login))
    }
    post("auth/refresh") {
        val login = call.body().str("refresh_token")?.let(pool.tokens::byRefresh)
            ?: unauthorized("Сессия закончилась, войдите снова")
        if (pool.db.users[login.userId]?.bool("deleted") != false) unauthorized()
        call.reply(pool.tokensFor(login))
    }
    post("auth/logout") {
        call.body().str("refresh_token")?.let(pool.tokens::byRefresh)?.let(pool.tokens::revoke)
        call.ok()
    }
    get("auth/me") {
        val me = call.caller(pool)
        call.reply(me.user.profile(me.role))
    }
    post("auth/role") {
        val me = call.caller(pool)
        val role = call.body().need("role")
        if (role !in me.user.roles()) forbidden("Эта роль вам не назначена")
        me.login.role = role
        call.reply(obj("role" to role, "roles" to me.user.roles(), "user_id" to me.id))
    }
    post("auth/password") {
        val me = call.caller(pool)
        val body = call.body()
        if (body.str("current") != me.user.str("password")) badRequest("Текущий пароль введён неверно", "wrong_password")
        val next = body.str("new_password").orEmpty()
        if (next.length < 4) badRequest("Новый пароль — не короче 4 символов")
        if (next == body.str("current")) badRequest("Новый пароль совпадает с текущим")
        pool.db.users.update(me.id, mapOf("password" to next, "password_is_default" to false))
        pool.tokens.revokeUser(me.id, keep = me.login)
        call.ok()
    }
    post("auth/password-forgot") {
        val body = call.body()
        val user = pool.db.users.first { digits(it.str("phone")) == digits(body.str("phone")) && !it.bool("deleted") }
            ?: return@post call.reply(obj("state" to "unknown_phone",
                "message" to "Пользователь с этим номером не найден. Проверьте номер или позвоните в бассейн."))
        val email = body.need("email")
        val passport = body.str("passport")
        val answer = when {
            passport == null && user.str("email").equals(email, ignoreCase = true) -> {
                pool.sendTemporaryPassword(user, email)
                obj("state" to "sent", "message" to "Временный пароль отправлен на ${mask(email)}. Войдите с ним и задайте свой.")
            }
            passport == null -> obj("state" to "email_mismatch",
                "message" to "Эта почта не совпадает с указанной в профиле. Подтвердите личность: паспорт и дата рождения.")
            passport.filter(Char::isDigit) == user.str("passport") && isoDate(body.str("birth")) == user.str("birth_date") -> {
                pool.sendTemporaryPassword(user, email)
                obj("state" to "sent", "message" to "Личность подтверждена. Временный пароль отправлен на ${mask(email)}.")
            }
            else -> obj("state" to "rejected",
                "message" to "Паспорт или дата рождения не совпадают. Позвоните в бассейн — администратор поможет.")
        }
        call.reply(answer)
    }
}
