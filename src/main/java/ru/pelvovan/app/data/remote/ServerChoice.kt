/*
 * Maps a stored key to an API environment and its base URL.
 */
package ru.pelvovan.app.data.remote

import ru.pelvovan.app.BuildConfig

/** API-окружение; ключ хранится в сессии. */
enum class ServerChoice(val key: String, val baseUrl: String) {
    Remote("remote", BuildConfig.API_BASE_URL);

    companion object {
        val DEFAULT: ServerChoice = fromKey(BuildConfig.DEFAULT_SERVER) ?: Remote

        fun fromKey(key: String?): ServerChoice? = entries.firstOrNull { it.key == key }

        /**
         * Unlike fromKey, this never returns null: an unknown or null key yields DEFAULT.
         */
        fun byKey(key: String?): ServerChoice = fromKey(key) ?: DEFAULT
    }
}
