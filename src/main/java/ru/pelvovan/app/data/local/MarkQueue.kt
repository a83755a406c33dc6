package ru.pelvovan.app.data.local

import io.ktor.client.plugins.ResponseException
import io.ktor.serialization.ContentConvertException
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.MarkRequest
import ru.pelvovan.app.data.remote.MarkResponse
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.isOffline
import ru.pelvovan.app.data.remote.userMessage

/**
 * Очередь отметок присутствия. Отметка отправляется сразу; если связи
 * нет или сервер временно недоступен, она остаётся на телефоне и
 * уходит позже. О том, есть ли связь, судим по ответу сервера.
 */
class MarkQueue(
    private val api: ApiService,
    private val session: SessionStore,
    private val json: Json,
    private val scope: CoroutineScope,
) {
    private val _pending = MutableStateFlow<List<PendingMark>>(emptyList())
    val pending: StateFlow<List<PendingMark>> = _pending.asStateFlow()

    /**
     * Отметки из очереди, которые дошли до сервера, вместе с его ответами.
     */
    private val _delivered = MutableSharedFlow<List<Pair<PendingMark, MarkResponse>>>(extraBufferCapacity = 4)
    val delivered: SharedFlow<List<Pair<PendingMark, MarkResponse>>> = _delivered.asSharedFlow()

    /**
     * Сообщения об отметках, которые сохранить не удалось. Хранятся на
     * телефоне, не больше десяти последних.
     */
    private val _lost = MutableStateFlow<List<String>>(emptyList())
    val lost: StateFlow<List<String>> = _lost.asStateFlow()

    private val _offline = MutableStateFlow(false)
    val offline: StateFlow<Boolean> = _offline.asStateFlow()

    private var lastWasOffline = false
    private var loadedFor: String? = null
    private val listLock = Mutex()
    private val sendLock = Mutex()

    /**
     * Сколько отметка может ждать отправки: сутки.
     */
    private val liveFor = 24L * 60 * 60 * 1000

    /**
     * Загружает очередь и сообщения о потерях для текущего пользователя
     * и сервера, затем запускает отправку ждущих отметок. Очередь,
     * записанная для другого владельца, отбрасывается.
     */
    suspend fun load() {
        val me = session.userId() ?: return
        // Очередь привязана к паре «пользователь@сервер».
        val mine = "$me@${session.server()}"
        if (loadedFor == mine) return
        var unreadable = false
        listLock.withLock {
            // Пока ждали замка, очередь уже могли загрузить.
            if (loadedFor == mine) return@withLock
            val (raw, owner) = session.pendingMarks()
            // Set before decoding, so an unreadable queue is not reloaded again for the same
            // owner.
            loadedFor = mine
            // Очередь чужого и очередь без хозяина отбрасываются вместе.
            val loaded = if (raw.isNullOrBlank() || owner != mine) emptyList()
                else runCatching { json.decodeFromString(ListSerializer(PendingMark.serializer()), raw) }.getOrElse {
                    // Записанное не читается: очередь стирается, а о
                    // потере остаётся сообщение.
                    session.setPendingMarks(null, null)
                    unreadable = true
                    emptyList()
                }
            _pending.value = loaded
            val left = session.lostMarks()
            // A list that cannot be read shows as empty, but the stored value is left as it is.
            _lost.value = left?.let {
                runCatching { json.decodeFromString(ListSerializer(String.serializer()), it) }.getOrNull()
            } ?: emptyList()
        }
        // lose сам берёт listLock, поэтому зовётся уже после замка.
        if (unreadable) lose("Сохранённые на телефоне отметки прочитать не удалось — поставьте их заново в ведомости тренировки.")
        // Launched in scope, so load() returns without waiting for the sends.
        scope.launch { drain() }
    }

    /**
     * Ставит отметку и тут же пробует её отправить, а вслед за ней и
     * прошлые, что ещё ждут в телефоне. Возвращает исход этой отметки;
     * о доставке прошлых сообщает [delivered].
     */
    suspend fun put(sessionId: String, athleteId: String, name: String, status: String, lateMinutes: Int?): MarkOutcome {
        // Stored as an ISO-8601 string so that expired() can parse it back.
        val mark = PendingMark(sessionId, athleteId, status, lateMinutes, name, kotlin.time.Clock.System.now().toString())
        replace(mark)
        // Если отправка уже идёт, отметка просто остаётся в очереди.
        if (!sendLock.tryLock()) return MarkOutcome.Queued
        return try {
            val sent = send(mark)
            // Эта отметка не застряла, значит можно отправить и ждущие.
            if (sent != MarkOutcome.Queued) drainUnlocked()
            sent
        } finally {
            sendLock.unlock()
        }
    }

    /**
     * Отправляет отметки, оставшиеся в очереди, если роль пользователя
     * это позволяет и очередь загружена для него же.
     */
    suspend fun drain() {
        if (_pending.value.isEmpty()) return
        val role = session.role()
        // For other roles the queue is kept but not sent.
        if (role !in setOf("coach", "admin", "owner")) return
        val me = session.userId() ?: return
        // Очередь загружена для другого пользователя или сервера:
        // вместо отправки она перезагружается.
        if (loadedFor != "$me@${session.server()}") { loadedFor = null; load(); return }
        sendLock.withLock { drainUnlocked() }
    }

    /**
     * Разбор очереди; sendLock держит вызывающий.
     */
    private suspend fun drainUnlocked() {
        val sent = mutableListOf<Pair<PendingMark, MarkResponse>>()
        // Ограничение числа попыток за один проход.
        var budget = _pending.value.size + 8
        while (budget-- > 0) {
            val mark = _pending.value.firstOrNull() ?: break
            if (expired(mark)) {
                forget(mark)
                lose("${who(mark)}отметка так и не ушла: телефон был без связи больше суток. Поставьте её заново в ведомости тренировки.")
                continue
            }
            when (val out = send(mark)) {
                is MarkOutcome.Sent -> sent.add(mark to out.response)
                // Отметка уже убрана из очереди, сообщение о ней записано.
                is MarkOutcome.Refused -> Unit
                // Без связи дальше не пытаться.
                MarkOutcome.Queued -> if (lastWasOffline) break
            }
        }
        // tryEmit never suspends. With no collectors, or with the buffer of 4 full, the batch is
        // lost.
        if (sent.isNotEmpty()) _delivered.tryEmit(sent)
    }

    /**
     * Отправляет одну отметку. Из очереди она убирается всегда, кроме
     * случаев, когда нет связи или ошибка сервера временная.
     */
    private suspend fun send(mark: PendingMark): MarkOutcome {
        val response = try {
            api.mark(mark.sessionId, MarkRequest(mark.athleteId, mark.status, mark.lateMinutes))
        } catch (e: CancellationException) {
            throw e
        } catch (e: SerializationException) {
            // Ответ не разобран, но запрос прошёл: отметка считается
            // отправленной.
            forget(mark)
            return MarkOutcome.Sent(MarkResponse())
        } catch (e: ContentConvertException) {
            // То же, что и при ошибке разбора ответа.
            forget(mark)
            return MarkOutcome.Sent(MarkResponse())
        } catch (e: Throwable) {
            // The offline flag changes only here and after a successful send. Unparsed responses
            // leave it as it was.
            lastWasOffline = e.isOffline()
            _offline.value = lastWasOffline
            // Без связи и при временной ошибке отметка ждёт в очереди.
            if (lastWasOffline || e.temporary()) return MarkOutcome.Queued
            // Иначе отметка отброшена, а о причине остаётся сообщение.
            forget(mark)
            val why = e.userMessage()
            lose("${who(mark)}отметка не сохранилась. $why")
            return MarkOutcome.Refused(why)
        }
        forget(mark)
        _offline.value = false
        return MarkOutcome.Sent(response)
    }

    private fun Throwable.temporary(): Boolean {
        val code = (this as? ResponseException)?.response?.status?.value ?: return false
        // Only HTTP 5xx, 408, 401 and 429 keep the mark. Other status codes, and failures without
        // a response that are not offline, drop it with a message.
        return code >= 500 || code == 408 || code == 401 || code == 429
    }

    private fun expired(mark: PendingMark): Boolean {
        // A timestamp that cannot be parsed makes the mark never expire.
        val at = runCatching { Instant.parse(mark.at) }.getOrNull() ?: return false
        // liveFor is 86,400,000 ms; a mark 24 h plus 1 ms old is expired.
        return Clock.System.now().toEpochMilliseconds() - at.toEpochMilliseconds() > liveFor
    }

    private fun who(mark: PendingMark): String =
        if (mark.name.isBlank()) "" else "${mark.name}: "

    /**
     * Кладёт отметку в конец очереди, убирая прежнюю с тем же ключом.
     */
    private suspend fun replace(mark: PendingMark) {
        listLock.withLock {
            // A re-marked athlete moves to the end of the queue instead of keeping the old
            // position.
            write(_pending.value.filterNot { it.key == mark.key } + mark)
        }
    }

    private suspend fun forget(mark: PendingMark) {
        // Removes by full equality, so a newer mark with the same key, put while this one was
        // sending, stays queued.
        listLock.withLock { write(_pending.value.filter { it != mark }) }
    }

    private suspend fun lose(word: String) {
        listLock.withLock {
            // Запись не прерывается отменой.
            withContext(NonCancellable) {
                // Хранятся только десять последних сообщений.
                val grown = (_lost.value + word).takeLast(10)
                _lost.value = grown
                session.setLostMarks(json.encodeToString(ListSerializer(String.serializer()), grown))
            }
        }
    }

    /**
     * Стирает сообщения о потерянных отметках.
     */
    suspend fun forgetLost() {
        listLock.withLock {
            withContext(NonCancellable) {
                _lost.value = emptyList()
                session.setLostMarks(null)
            }
        }
    }

    /**
     * Забывает всё: и очередь, и сообщения о потерях.
     */
    suspend fun forgetAll() {
        listLock.withLock {
            loadedFor = null
            _lost.value = emptyList()
            withContext(NonCancellable) {
                session.setLostMarks(null)
            }
            write(emptyList())
        }
    }

    /**
     * Takes no lock itself; every caller holds listLock.
     */
    private suspend fun write(queue: List<PendingMark>) {
        withContext(NonCancellable) {
            _pending.value = queue
            // Очередь сохраняется вместе с владельцем «пользователь@сервер»;
            // пустая или без владельца стирается.
            val owner = session.userId()?.let { "$it@${session.server()}" }
            // With no signed-in user the stored queue is erased, while the in-memory list still
            // holds the marks.
            if (queue.isEmpty() || owner == null) session.setPendingMarks(null, null)
            else session.setPendingMarks(json.encodeToString(ListSerializer(PendingMark.serializer()), queue), owner)
        }
    }
}
