package ru.pelvovan.app.data.local

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.SessionDetails
import ru.pelvovan.app.data.remote.SessionStore
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

/**
 * Единый снимок смены для оффлайн-режима: список сеансов и ростеры этих
 * сеансов. Хранится через [SessionStore.setShiftCache] под userId владельца.
 *
 * Снимок целиком переписывается на каждой записи, а не мутируется на месте.
 *
 * [cached] держит [ShiftSnapshot] между вызовами поверх хранилища; мьютекс
 * защищает чтение и запись этого снимка.
 */
class ShiftCache(
    private val api: ApiService,
    private val session: SessionStore,
    private val json: Json,
) {
    private val lock = Mutex()
    private val update = Mutex() // serialises read-modify-write of the snapshot
    private var cached: ShiftSnapshot? = null
    private var cachedFor: String? = null // userId, под который прочитан кэш

    /** Сколько ростеров держать в снимке и сколько ближайших сеансов прогревать. */
    private val keep = 12
    private val freshFor = 30.minutes

    suspend fun snapshot(): ShiftSnapshot? {
        val me = session.userId() ?: return null
        return lock.withLock {
            // The store is read only when the signed-in user changes. Later calls return the
            // in-memory copy, so switching accounts forces a fresh read.
            if (me != cachedFor) {
                val (raw, owner) = session.shiftCache()
                // Кэш другого аккаунта не читается; битый снимок считается пустым.
                val inScope = raw != null && owner == me
                cached = if (inScope) {
                    // Only a SerializationException counts as an empty cache. Any other error,
                    // including coroutine cancellation caught by runCatching, is rethrown.
                    runCatching { json.decodeFromString(ShiftSnapshot.serializer(), raw!!) }
                        .getOrElse { if (it !is SerializationException) throw it else null }
                } else {
                    null
                }
                cachedFor = me
            }
            cached
        }
    }

    suspend fun roster(sessionId: String): RosterSnapshot? = snapshot()?.rosters?.get(sessionId)

    /** Последнее известное состояние смены, если в нём есть сеансы. */
    suspend fun shift(): ShiftSnapshot? = snapshot()?.takeIf { it.sessions.isNotEmpty() }

    /** Заменяет список сеансов; ростеры сеансов, оставшихся в списке, сохраняются. */
    suspend fun putShift(sessions: List<Session>): Unit = update.withLock {
        val was = snapshot()
        val ids = sessions.map { it.id }.toSet()
        val next = ShiftSnapshot(
            savedAt = now(),
            sessions = sessions,
            rosters = (was?.rosters ?: emptyMap()).filterKeys { it in ids },
        )
        write(next)
    }

    suspend fun putRoster(details: SessionDetails): Unit = update.withLock {
        val was = snapshot()
        val rosters = (was?.rosters ?: emptyMap()) + (
            details.session.id to RosterSnapshot(
                savedAt = now(),
                details = details,
            )
        )
        // Держим не больше [keep] ростеров — самые свежие по savedAt.
        val ready = if (rosters.size <= keep) {
            rosters
        } else {
            // With 13 rosters, the oldest by savedAt is dropped, leaving 12.
            rosters.entries
                .sortedByDescending { it.value.savedAt }
                .take(keep).associate { it.key to it.value }
        }
        val next = ShiftSnapshot(
            savedAt = was?.savedAt ?: now(),
            // Без снимка — список из одного сеанса этого ростера.
            sessions = was?.sessions ?: listOf(details.session),
            rosters = ready,
        )
        write(next)
    }

    /**
     * Идемпотентно: уже прогретые и ещё свежие окна не перезапрашиваются.
     *
     * Возвращает `false`, если для какого-то из [keep] ближайших сеансов
     * (от сегодня вперёд) ростер загрузить не удалось.
     */
    suspend fun warm(sessions: List<Session>): Boolean {
        // Without a user, write() would store nothing, so warming is skipped.
        session.userId() ?: return false
        var allWarmed = true
        val have = snapshot()?.rosters ?: emptyMap()
        val stale = Clock.System.now() - freshFor
        val today = today()
        sessions
            .filter { it.date >= today }
            .take(keep).forEach { s ->
                val fresh = have[s.id]?.savedAt?.let { runCatching { Instant.parse(it) > stale }.getOrDefault(false) } == true
                if (fresh) return@forEach
                runCatching { api.session(s.id) }
                    .onSuccess { putRoster(it) }
                    .onFailure { if (it is CancellationException) throw it; allWarmed = false }
            }
        return allWarmed
    }

    /** Полный цикл: список смены, потом ростеры. */
    suspend fun refresh(from: String = today(), to: String = shiftDays(today(), 1)): Boolean {
        session.userId() ?: return false
        // If the list fetch fails, the cache is left untouched and warming is skipped.
        val list = runCatching { api.sessions(from, to).items }.getOrElse { if (it is CancellationException) throw it; return false }
        putShift(list)
        return warm(list)
    }

    private suspend fun write(next: ShiftSnapshot) {
        val me = session.userId() ?: return
        lock.withLock {
            // The store is written before the in-memory copy, so a failed write leaves the
            // previous snapshot in place.
            session.setShiftCache(json.encodeToString(ShiftSnapshot.serializer(), next), me)
            cached = next
            cachedFor = me
        }
    }

    private fun now(): String = Clock.System.now().toString()
}
