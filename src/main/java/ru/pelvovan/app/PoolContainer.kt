package ru.pelvovan.app

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import ru.pelvovan.app.data.local.MarkQueue
import ru.pelvovan.app.data.local.ShiftCache
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SessionStore

/** Системное свойство, которое подменяет [BuildConfig.API_BASE_URL] (адрес с «/» на конце). */
const val API_BASE_PROPERTY = "pool.api.base"

/** Адрес API: свойство [API_BASE_PROPERTY], иначе адрес из сборки. */
fun apiBaseUrl(): String = System.getProperty(API_BASE_PROPERTY) ?: BuildConfig.API_BASE_URL

/**
 * Зависимости приложения; создаётся один раз при старте и раздаётся через [LocalPool].
 * [models] хранит view-модели экранов и очищается при выходе из аккаунта.
 */
class PoolContainer(storePath: String) : ViewModelStoreOwner {
    val json = Json { ignoreUnknownKeys = true }
    val session = SessionStore(storePath)
    val api = ApiService(buildHttpClient(session, json) { apiBaseUrl() })
    val marks = MarkQueue(api, session, json, CoroutineScope(SupervisorJob() + Dispatchers.IO))
    val models = ViewModelStore()
    val shifts = ShiftCache(api, session, json)

    override val viewModelStore: ViewModelStore get() = models
}
