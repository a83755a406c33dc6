package ru.pelvovan.app.ui.search

import kotlinx.serialization.json.Json
import ru.pelvovan.app.data.remote.SearchAnswer

/**
 * Состояние экрана поиска: вопрос, ответ, уточнение по карточке ([about]; [beforeAbout] — ответ до
 * уточнения), раскрытые и догружаемые виды, скрытые карточки («Не то») и недавние вопросы.
 */
data class SearchState(
    val query: String = "",
    val answer: SearchAnswer? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val about: String? = null,
    val beforeAbout: SearchAnswer? = null,
    val expanded: Set<String> = emptySet(),
    val moreLoading: Set<String> = emptySet(),
    val hidden: Set<String> = emptySet(),
    val recent: List<String> = emptyList(),
)

/** Вопрос без лишних пробелов по краям и внутри. */
internal fun normalized(text: String): String = text.trim().replace(Regex("\\s+"), " ")

/** JSON записи недавних вопросов. */
internal val recentJson = Json { ignoreUnknownKeys = true }
