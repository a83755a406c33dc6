package ru.pelvovan.app.data.remote

import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Персистентное хранилище сессии на DataStore.
 */
class SessionStore(storePath: String) {

    private val dataStore = openStore(storePath)

    private val accessKey = PreferencesKeys.stringKey("access")
    private val refreshKey = PreferencesKeys.stringKey("refresh")
    internal val roleKey = PreferencesKeys.stringKey("role")
    private val serverKey = PreferencesKeys.stringKey("server")
    internal val userIdKey = PreferencesKeys.stringKey("user_id")
    private val marksKey = PreferencesKeys.stringKey("pending_marks")
    private val marksOwnerKey = PreferencesKeys.stringKey("pending_marks_owner")
    private val lostMarksKey = PreferencesKeys.stringKey("lost_marks")

    /** Сохранённое окно дорожек. */
    private val lanesKey = PreferencesKeys.stringKey("lanes_window")
    private val recentSearchKey = PreferencesKeys.stringKey("recent_searches")
    private val shiftKey = PreferencesKeys.stringKey("shift_cache")
    private val shiftOwnerKey = PreferencesKeys.stringKey("shift_cache_owner")

    /** Роль с диска. */
    val roleFlow: Flow<String?> = dataStore.data.map { it[roleKey] }

    /** Пара «id пользователя/сервер» текущей сессии. */
    val ownerFlow: Flow<Pair<String?, String?>> =
        dataStore.data.map { it[userIdKey] to it[serverKey] }

    /** Есть ли сохранённые токены. */
    val signedIn = dataStore.data.map { it[accessKey] != null }

    suspend fun access(): String? = dataStore.data.first()[accessKey]

    suspend fun refresh(): String? = dataStore.data.first()[refreshKey]

    /** Какой сервер выбран в данный момент (по умолчанию — ServerChoice.DEFAULT). */
    val serverFlow: Flow<ServerChoice> =
        dataStore.data.map { prefs ->
            ServerChoice.fromKey(prefs[serverKey]) ?: ServerChoice.DEFAULT
        }

    /**
     * Returns the raw stored key; only serverFlow maps an unknown key to DEFAULT.
     */
    suspend fun server(): String = dataStore.data.first()[serverKey] ?: ServerChoice.DEFAULT.key

    suspend fun setTokens(access: String?, refresh: String?) {
        // Role and user id are left as they are.
        dataStore.edit {
            // Each token is cleared on its own; null for both removes both keys.
            if (access == null) it.remove(accessKey) else it[accessKey] = access
            if (refresh == null) it.remove(refreshKey) else it[refreshKey] = refresh
        }
    }

    /**
     * Сбросить сессию и сменить API-окружение; пользователь войдёт заново
     * в нужном окружении.
     */
    suspend fun switchServer(choice: ServerChoice) {
        // One edit clears the tokens, role and user id of the old environment together; pending
        // marks and the shift cache stay, tagged with their owner ids.
        dataStore.edit {
            it[serverKey] = choice.key
            it.remove(accessKey)
            it.remove(refreshKey)
            it.remove(roleKey)
            it.remove(userIdKey)
        }
    }

    /** Сохранить сессию после входа — токены переживут перезапуск процесса. */
    suspend fun save(tokens: TokensResponse) {
        dataStore.edit {
            it[accessKey] = tokens.accessToken
            it[refreshKey] = tokens.refreshToken
            it[roleKey] = tokens.role
            it[userIdKey] = tokens.userId
        }
    }

    /**
     * Записать свежие токены одной транзакцией DataStore.
     * roleKey пишется только при реальной смене роли.
     */
    suspend fun saveRefreshed(tokens: TokensResponse) {
        dataStore.edit {
            it[accessKey] = tokens.accessToken
            it[refreshKey] = tokens.refreshToken
            // The role key is written only when the stored value differs; an equal role leaves it
            // untouched.
            if (it[roleKey] != tokens.role) it[roleKey] = tokens.role
            it[userIdKey] = tokens.userId
        }
    }

    /** Обновить роль только при реальном изменении. */
    suspend fun setRole(role: String) {
        dataStore.edit { if (it[roleKey] != role) it[roleKey] = role }
    }

    suspend fun userId(): String? = dataStore.data.first()[userIdKey]

    /** Сессионная очередь отметок жеребьёвки + id владельца, которому она принадлежит. */
    suspend fun pendingMarks(): Pair<String?, String?> = dataStore.data.first().let {
        // Both keys come from the same snapshot, so the pair is consistent.
        it[marksKey] to it[marksOwnerKey]
    }

    suspend fun lostMarks(): String? = dataStore.data.first()[lostMarksKey]

    suspend fun lanesWindow(): String? = dataStore.data.first()[lanesKey]

    suspend fun setLanesWindow(value: String) {
        dataStore.edit { it[lanesKey] = value }
    }

    suspend fun setLostMarks(value: String?) {
        // Null deletes the key instead of storing anything, so later reads return null.
        dataStore.edit { if (value == null) it.remove(lostMarksKey) else it[lostMarksKey] = value }
    }

    suspend fun setPendingMarks(value: String?, owner: String?) {
        // Value and owner are written in one edit, so a stored queue always carries the owner it
        // was saved for. They are set or removed separately, so either can be null alone.
        dataStore.edit {
            if (value == null) it.remove(marksKey) else it[marksKey] = value
            if (owner == null) it.remove(marksOwnerKey) else it[marksOwnerKey] = owner
        }
    }

    /** Кэш «Моя смена» + id владельца. */
    suspend fun shiftCache(): Pair<String?, String?> = dataStore.data.first().let {
        it[shiftKey] to it[shiftOwnerKey]
    }

    suspend fun setShiftCache(value: String?, owner: String?) {
        // Cache and owner are set or removed separately, each by its own nullness.
        dataStore.edit {
            if (value == null) it.remove(shiftKey) else it[shiftKey] = value
            if (owner == null) it.remove(shiftOwnerKey) else it[shiftOwnerKey] = owner
        }
    }

    /** Состояние баннера оповещений сайта. */
    private val noticeClosedKey = PreferencesKeys.stringKey("site_notice_closed")
    private val noticeFxKey = PreferencesKeys.stringKey("site_notice_fx")

    /**
     * Null or empty input gives an empty list and blank entries are dropped. A value containing a
     * comma would be split into two entries.
     */
    private fun csv(raw: String?): List<String> =
        raw.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** Версии закрытых пользователем баннеров оповещений. */
    suspend fun closedNotices(): Set<String> =
        csv(dataStore.data.first()[noticeClosedKey]).toSet()

    suspend fun closeNotice(version: String) {
        dataStore.edit {
            val all = csv(it[noticeClosedKey])
            // Removing and re-appending moves the version to the end, so it is stored once and
            // counts as newest; takeLast(30) then drops the oldest. Example: "a,b,c" with "b"
            // closed gives "a,c,b".
            it[noticeClosedKey] = (all - version + version).takeLast(30).joinToString(",")
        }
    }

    /** id уже показанных разовых эффектов колокольчика. */
    suspend fun shownNoticeEffects(): Set<String> =
        csv(dataStore.data.first()[noticeFxKey]).toSet()

    suspend fun markNoticeEffect(id: String) {
        dataStore.edit {
            val all = csv(it[noticeFxKey])
            // Same move-to-end and 30-entry cap as closeNotice: "x,y" with "x" marked gives "y,x".
            it[noticeFxKey] = (all - id + id).takeLast(30).joinToString(",")
        }
    }

    suspend fun recentSearches(): String? = dataStore.data.first()[recentSearchKey]

    suspend fun setRecentSearches(value: String?) {
        // Null deletes the key, so readers then get null, not a stale list.
        dataStore.edit { if (value == null) it.remove(recentSearchKey) else it[recentSearchKey] = value }
    }

    /** Полный сброс хранилища. */
    suspend fun clear() {
        // This also removes the server choice, so server() falls back to the default key.
        dataStore.edit { it.clear() }
    }

    suspend fun role(): String? = dataStore.data.first()[roleKey]
}

private object PreferencesKeys { fun stringKey(name: String) = stringPreferencesKey(name) }
