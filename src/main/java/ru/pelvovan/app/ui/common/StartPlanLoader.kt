package ru.pelvovan.app.ui.common

import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.firstMonthUnsupported
import ru.pelvovan.app.data.remote.startPlan
import ru.pelvovan.app.data.remote.userMessage

/**
 * Загрузчик плана первого месяца для форм взятия группы: по группе и дате старта [startPlan]
 * возвращает ответ сервера. Если дата ещё не выбрана, подставляется первая допустимая
 * (`range.min`). На время загрузки выставляется [StartChoice.loading]; если сервер план
 * не поддерживает — [StartChoice.unsupported].
 */
class StartPlanLoader(
    private val scope: CoroutineScope,
    internal val api: ApiService,
) {
    internal var asked: Int = 0
        private set
    private var job: Job? = null

    /**
     * [update] — преобразование состояния формы. Текст ошибки загрузчик получает сам
     * через [userMessage].
     */
    fun load(
        groupId: String?,
        date: String,
        /** Год рождения записываемого участника; уходит в запрос плана. */
        birthYear: Int?,
        update: ((StartChoice) -> StartChoice) -> Unit,
        /** Пауза перед запросом; при автоподборе старта дата меняется сразу. */
        pause: Long = 150L,
    ) {
        job?.cancel()
        // Every call takes a new token, so an answer arriving after a newer load or cancel is
        // dropped at the check below, even if cancelling the job came too late.
        val token = ++asked
        // Без группы выбор даты не нужен.
        if (groupId == null) {
            // No request is sent, but the token above still voids any answer still in flight.
            update { it.copy(loading = false, error = null, answer = null) }
            return
        }
        update { it.copy(loading = true, error = null) }
        job = scope.launch {
            // Cancelling during this pause means rapid date changes send only the last request.
            delay(pause)
            val answer = runCatching {
                api.startPlan(groupId, date.takeIf { it.isNotBlank() }, birthYear)
            }
            // A cancelled request also ends up here as a failure; the token check discards it
            // before any state is touched.
            if (token != asked) return@launch
            answer.onSuccess { result ->
                val min = result.range.min
                if (date.isBlank() && min.isNotBlank()) {
                    // Дата не выбрана: подставляем первую допустимую и сразу запрашиваем план на неё.
                    update { it.copy(date = min, answer = result) }
                    // The nested call takes a new token and keeps loading true until the plan for
                    // min arrives.
                    load(groupId, min, birthYear, update, 0L)
                } else {
                    update { it.copy(answer = result, loading = false) }
                }
            }.onFailure { error ->
                // Сервер не поддерживает план первого месяца: форма обходится без даты.
                if (error.firstMonthUnsupported()) {
                    update { it.copy(loading = false, unsupported = true) }
                    return@launch
                }
                // Пустое сообщение подменяем запасной строкой.
                val friendly = error.userMessage().ifBlank { "Календарь не загрузился — попробуйте ещё раз" }
                // На ответ 400 сбрасываем дату, если плана для неё ещё не было.
                val staleDate = (error as? ResponseException)?.response?.status?.value == 400
                update {
                    it.copy(
                        loading = false,
                        error = friendly,
                        date = if (staleDate && it.answer == null) "" else it.date,
                    )
                }
            }
        }
    }

    fun cancel() {
        job?.cancel()
        // Токен продвигаем и тут: ответ запроса, ушедшего до отмены, не попадёт в форму.
        asked++
    }
}
