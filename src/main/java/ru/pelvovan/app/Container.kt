/*
 * Provides the composition-local container, a helper that builds view models from it, and the HTTP
 * client used for backend calls. Each request gets the app header and the stored access token. On
 * a 401 the client refreshes tokens under a mutex through a separate one-shot client, then repeats
 * the request once with the new token. If the server rejects the refresh, both stored tokens are
 * cleared.
 */
package ru.pelvovan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.plugin
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import ru.pelvovan.app.data.remote.RefreshRequest
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.TokensResponse

/** Заголовок с версией и платформой приложения. */
const val POOL_APP_HEADER = "X-Pool-App"

/** Заголовок, которым помечаются фоновые запросы. */
const val POOL_BACKGROUND_HEADER = "X-Pool-Background"

/**
 * Reading LocalPool where no container was provided fails with this error, so a container must be
 * supplied higher in the tree before poolViewModel is called.
 */
val LocalPool = staticCompositionLocalOf<PoolContainer> {
    error("Контейнер не подставлен в дерево композиции")
}

/** ViewModel с зависимостями через контейнер (аналог hiltViewModel/Koin viewModel). */
@Composable
inline fun <reified T : ViewModel> poolViewModel(
    crossinline create: (PoolContainer) -> T,
): T {
    // The container is read during composition and captured by the factory, which runs only if the
    // owner has no stored view model of type T yet.
    val c = LocalPool.current
    return viewModel<T>(factory = viewModelFactory { initializer { create(c) } })
}

/**
 * Built once. For example, version "1.2 beta" becomes "1.2beta", and an empty platform becomes
 * "0".
 */
val poolAppHeaderValue: String =
    safeHeaderPart(BuildSettings.appVersion) + "; " + safeHeaderPart(BuildSettings.platform)

/** Оставляет только безопасные для заголовка символы [A-Za-z0-9.+-];
 *  пустой результат заменяется на «0». */
private fun safeHeaderPart(value: String): String =
    value.filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in ".+-" }
        .ifEmpty { "0" }

/** Основной клиент: Bearer, прозрачный refresh по 401, сброс сессии при
 *  отвергнутом refresh. */
internal fun buildHttpClient(session: SessionStore, json: Json, base: () -> String): HttpClient {
    // One mutex per client is shared by all intercepted calls, so concurrent 401s refresh one at a
    // time.
    val refreshMutex = Mutex()
    val client = HttpClient(httpEngine()) {
        expectSuccess = true
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            requestTimeoutMillis = 30_000
        }
        defaultRequest {
            // base is called for every request, so a changed base URL takes effect without
            // rebuilding the client.
            url(base())
            contentType(ContentType.Application.Json)
            header(POOL_APP_HEADER, poolAppHeaderValue)
        }
    }
    client.plugin(HttpSend).intercept { request ->
        val token = session.access()
        if (token != null) request.header(HttpHeaders.Authorization, "Bearer $token")
        val call = execute(request)
        if (call.response.status != HttpStatusCode.Unauthorized) return@intercept call
        // Without a stored refresh token, the 401 is returned unchanged.
        if (session.refresh() == null) return@intercept call
        // Дедуп параллельных 401: зашедший вторым повторяет с уже обновлённым
        // access без второго refresh.
        val current = refreshMutex.withLock {
            // If the stored token differs from the one this request sent, another call refreshed
            // while this one waited, and that token is reused. A null from either branch returns
            // the original 401.
            if (session.access() != token) session.access()
            else refreshTokens(session, json, base())
        } ?: return@intercept call
        // set replaces the old Bearer value. There is only one retry, so a second 401 is returned
        // to the caller.
        request.headers.set(HttpHeaders.Authorization, "Bearer $current")
        execute(request)
    }
    return client
}

/** Обновление токенов отдельным одноразовым клиентом, мимо перехватчика основного. */
private suspend fun refreshTokens(session: SessionStore, json: Json, base: String): String? {
    val refresh = session.refresh() ?: return null
    // Because expectSuccess is false, a rejected refresh is seen as a status instead of an
    // exception. This client has no interceptor, so a 401 here cannot trigger another refresh.
    val plain = HttpClient(httpEngine()) {
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
        defaultRequest {
            contentType(ContentType.Application.Json)
            header(POOL_APP_HEADER, poolAppHeaderValue)
        }
    }
    return try {
        // The path is joined by plain concatenation, so base must end with a separator.
        val response = plain.request(base + "auth/refresh") {
            method = HttpMethod.Post
            setBody(RefreshRequest(refresh))
        }
        if (!response.status.isSuccess()) {
            session.setTokens(null, null) // refresh отвергнут — сбрасываем сессию
            null
        } else {
            val tokens = json.decodeFromString(TokensResponse.serializer(), response.bodyAsText())
            session.saveRefreshed(tokens)
            tokens.accessToken
        }
    } catch (_: Throwable) {
        null
    } finally {
        plain.close()
    }
}
