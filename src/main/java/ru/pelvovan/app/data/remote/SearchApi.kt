package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * Поиск по сервису и обратная связь об исходе поиска.
 *
 * Основной запрос — `POST search` с телом [SearchRequest]. Если сервер
 * отвечает `404`, тот же запрос повторяется как `GET search` с параметрами
 * `q`, `limit`, `only`, `about`; прочие ошибки пробрасываются вызывающему.
 */

const val SEARCH_ACTED: String = "acted"

/**
 * Outcome values meant for searchFeedback.
 */
const val SEARCH_NOT_IT: String = "not_it"

/**
 * Поисковый запрос [q]; [limit], [only] и [about] передаются, только если заданы.
 */
suspend fun ApiService.search(
    q: String,
    limit: Int? = null,
    only: String? = null,
    about: String? = null,
): SearchAnswer =
    try {
        client.post("search") {
            setBody(SearchRequest(q = q, about = about, limit = limit, only = only))
        }.body()
    } catch (e: ResponseException) {
        // Only a 404 falls back to GET search with the same q, limit, only and about. Any other
        // error status is rethrown to the caller.
        if (e.response.status.value != 404) throw e
        client.get("search") {
            parameter("q", q)
            // A null value adds no query parameter at all, matching how the doc says optional
            // fields are sent only when set.
            limit?.let { parameter("limit", it) }
            only?.let { parameter("only", it) }
            about?.let { parameter("about", it) }
        }.body()
    }

/**
 * Отправляет исход поиска [outcome] для [intent] на `search/answer`;
 * ответ сервера не читается.
 */
suspend fun ApiService.searchFeedback(intent: String, outcome: String) {
    client.post("search/answer") {
        setBody(SearchFeedbackRequest(intent = intent, outcome = outcome))
    }
}

/** Поиск для экрана поиска: [deep] — вид, по которому нужна страница глубже. */
@JvmName("searchOf") suspend fun search(api: ApiService, q: String, limit: Int? = null, deep: String? = null, about: String? = null): SearchAnswer =
    api.search(q, limit, deep, about)

@JvmName("searchFeedbackOf") suspend fun searchFeedback(api: ApiService, intent: String, outcome: String) = api.searchFeedback(intent, outcome)
