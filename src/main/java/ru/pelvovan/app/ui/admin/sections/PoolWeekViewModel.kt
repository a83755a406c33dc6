package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.poolScheduleWeek
import ru.pelvovan.app.data.remote.userMessage

/**
 * Состояние панели «Расписание по дорожкам»: открыта ли она, выбранный день, загруженная неделя,
 * ошибка загрузки и режим показа всей недели.
 */
class PoolWeekViewModel(
    private val api: ApiService,
    private val store: SessionStore,
) : ViewModel() {

    private val _state = MutableStateFlow(PoolWeekState())
    val state: StateFlow<PoolWeekState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // A failed read counts as no saved setting, so the panel opens.
            val saved = runCatching { store.lanesWindow() }.getOrNull()
            // Сохранённая настройка применяется, только если панель ещё не открыли или не закрыли
            // вручную; без настройки панель раскрыта.
            if (_state.value.open == null) {
                _state.update { it.copy(open = saved != "closed") }
                // День уже назначен через [show], но загрузка не шла, пока открытость была неизвестна.
                if (_state.value.open == true && shown != null) load()
            }
        }
    }

    /**
     * Последние день и ревизия, переданные в [show]; повтор той же пары не перезагружает неделю.
     */
    private var shown: Pair<String, Int>? = null

    fun show(day: String, revision: Int) {
        // A blank day is ignored. Repeating the same day and revision is a no-op, so
        // recompositions do not trigger reloads.
        if (day.isBlank() || shown == day to revision) return
        shown = day to revision
        _state.update {
            it.copy(
                day = day,
                // Недельный ответ сохраняется, только если новый день входит в его диапазон.
                week = it.week.takeIf { w -> w != null && day in w.from..w.to },
                // Фокус сохраняется, только если день не сменился.
                focus = if (day == it.day) it.focus else null,
            )
        }
        // While the panel is closed, only the day is recorded. The week loads once the panel
        // opens, through toggle or init.
        if (_state.value.open == true) load()
    }

    /**
     * Номер последней загрузки: применяется только ответ на последний запрос.
     */
    private var request = 0

    fun load() {
        // The token is taken before launching, so any later load call makes this one stale.
        val token = ++request
        val day = _state.value.day
        // The old week stays visible while loading. Only the error is cleared.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            val result = runCatching { api.poolScheduleWeek(day) }
            // Более новая загрузка уже запущена — этот ответ устарел.
            if (token != request) return@launch
            result.onSuccess { w -> _state.update { it.copy(loading = false, week = w) } }
            if (result.isFailure) {
                // 404 означает, что сервер ещё не поддерживает недельное расписание дорожек.
                val notSupported = (result.exceptionOrNull() as? ResponseException)
                    ?.response?.status?.value == 404
                val text = if (notSupported) {
                    "Дорожки по дням заработают после обновления сервера."
                } else {
                    result.exceptionOrNull()?.userMessage()?.ifBlank { "Не удалось загрузить дорожки" }
                }
                _state.update {
                    it.copy(
                        loading = false,
                        error = text,
                    )
                }
            }
        }
    }

    /** Свернуть или раскрыть панель и сохранить выбор. */
    fun toggle() {
        // An unknown state (null) counts as closed, so the first toggle opens the panel.
        val open = _state.value.open != true
        _state.update { it.copy(open = open) }
        viewModelScope.launch {
            // A failed save is ignored. The panel state has already changed.
            runCatching { store.setLanesWindow(if (open) "open" else "closed") }
        }
        // При раскрытии неделя загружается заново.
        if (open) load()
    }

    fun toggleWholeWeek() = _state.update { it.copy(wholeWeek = !it.wholeWeek) }

    /**
     * Показать нужный день: раскрыть панель и снять показ всей недели.
     *
     * [focus] задаёт вызывающий.
     */
    fun reveal(day: String, focus: String?) {
        // This does not load by itself. The next show call reloads because shown is reset below.
        _state.update { it.copy(open = true, day = day, wholeWeek = false, focus = focus) }
        // Сброс, чтобы следующий [show] загрузил неделю даже для того же дня и ревизии.
        shown = null
    }
}
