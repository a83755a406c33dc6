// Stand-in for the pool's API server: the in-memory state, seeded from one JSON file.
package ru.pelvovan.server

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Rows of one kind, each a JSON object with an "id"; ids run on from the seed's. With an empty
 *  [prefix] the ids are JSON numbers (1, 2, …), otherwise strings ("u1", "u2", …). */
class Table(private val prefix: String) {
    private val rows = LinkedHashMap<String, JsonObject>()
    private val next = AtomicLong(1)

    @Synchronized fun all(): List<JsonObject> = rows.values.toList()

    @Synchronized operator fun get(id: String): JsonObject? = rows[id]

    fun find(test: (JsonObject) -> Boolean): List<JsonObject> = all().filter(test)

    fun first(test: (JsonObject) -> Boolean): JsonObject? = all().firstOrNull(test)

    /** Stores [row], giving it an id and a creation time when it has none. */
    @Synchronized fun add(row: JsonObject): JsonObject {
        val id = (row["id"] as? JsonPrimitive)?.content ?: "$prefix${next.getAndIncrement()}"
        id.removePrefix(prefix).toLongOrNull()?.let { n -> if (n >= next.get()) next.set(n + 1) }
        val key: Any = if (prefix.isEmpty()) id.toLong() else id
        val stored = row + mapOf("id" to key, "created_at" to (row["created_at"] ?: now()))
        rows[id] = stored
        return stored
    }

    /** Merges [changes] into the row; null when there is no such row. */
    @Synchronized fun update(id: String, changes: Map<String, Any?>): JsonObject? {
        val row = rows[id] ?: return null
        return (row + changes).also { rows[id] = it }
    }

    @Synchronized fun remove(id: String): JsonObject? = rows.remove(id)

    @Synchronized fun removeIf(test: (JsonObject) -> Boolean): Int {
        val gone = rows.filterValues(test).keys.toList()
        gone.forEach(rows::remove)
        return gone.size
    }
}

fun now(): String = Instant.now().toString()

/** The seed was written on [ANCHOR] and its dates of 2026–2027 follow the clock: the sessions' days move
 *  by whole weeks, so each stays on its slot's weekday — by the days since then rounded to weeks, from a
 *  day less to five days more, so that the marked trainings (up to six days before) stay past and the
 *  days around today keep their trainings; the times move by the days since then, other dates and
 *  months by whole months (this month's rows stay this month's). Birthdays and far dates stay. */
object SeedDates {
    val ANCHOR: LocalDate = LocalDate.of(2026, 12, 16)
    private val DATE = Regex("(2026|2027)-\\d\\d(-\\d\\d(T.*)?)?")

    private fun today() = LocalDate.now(ZoneId.of("Asia/Novosibirsk"))
    private fun days() = ChronoUnit.DAYS.between(ANCHOR, today())
    private fun months() = ChronoUnit.MONTHS.between(YearMonth.from(ANCHOR), YearMonth.from(today()))

    /** A seeded session's day ("2026-12-15") as it is now. */
    fun day(date: String): String = LocalDate.parse(date).plusWeeks(Math.floorDiv(days() + 5, 7L)).toString()

    /** Another seeded date ("2026-12-01") or month ("2026-12") as it is now. */
    fun date(date: String): String =
        if (date.length == 7) YearMonth.parse(date).plusMonths(months()).toString()
        else LocalDate.parse(date).plusMonths(months()).toString()

    fun shift(value: String, table: String): String = when {
        !DATE.matches(value) -> value
        value.length > 10 -> OffsetDateTime.parse(value).plusDays(days()).toInstant().toString()
        table == "sessions" -> day(value)
        else -> date(value)
    }

    fun shift(e: JsonElement, table: String): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { shift(it.value, table) })
        is JsonArray -> JsonArray(e.map { shift(it, table) })
        is JsonPrimitive -> if (e.isString) JsonPrimitive(shift(e.content, table)) else e
        else -> e
    }
}

/** All tables by name; a table the seed lacks starts empty on first use. */
class Db(seed: JsonObject) {
    private val tables = HashMap<String, Table>()

    init {
        for ((name, rows) in seed) {
            if (rows !is JsonArray) continue
            rows.forEach { table(name).add(SeedDates.shift(it, name).jsonObject) }
        }
    }

    @Synchronized fun table(name: String): Table =
        tables.getOrPut(name) { Table(if (name in NUMERIC) "" else name.take(1)) }

    val users get() = table("users")

    companion object {
        /** Tables whose ids the app reads as numbers. */
        private val NUMERIC = setOf("notifications", "messages", "branch")

        fun load(path: String): Db {
            val text = File(path).takeIf { it.isFile }?.readText()
                ?: Db::class.java.getResourceAsStream("/seed.json")?.reader()?.readText()
                ?: error("Seed file not found: $path")
            return Db(json.parseToJsonElement(text).jsonObject)
        }
    }
}
