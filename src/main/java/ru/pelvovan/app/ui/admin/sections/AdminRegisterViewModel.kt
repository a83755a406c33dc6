package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.monthEnd
import ru.pelvovan.app.core.design.shiftMonth
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.RegisterResponse
import ru.pelvovan.app.data.remote.userMessage

/**
 * Классный журнал: посещаемость выбранной группы за месяц.
 *
 * Тренер-фильтр строится по [coachKey]; группа выбирается из активных групп.
 *
 * Есть выбор группы, фильтр по тренеру и prev/next-месяц.
 */
class AdminRegisterViewModel(private val api: ApiService) : ViewModel() {

    var groups by mutableStateOf<List<Group>?>(null); private set
    var groupId by mutableStateOf<String?>(null); private set
    /** Фильтр по тренеру ([coachKey]); null = все группы. */
    var coach by mutableStateOf<String?>(null); private set
    var month by mutableStateOf(today().take(7)); private set
    var register by mutableStateOf<RegisterResponse?>(null); private set
    var error by mutableStateOf<String?>(null); private set
    var loading by mutableStateOf(false); private set

    /** Группы, видимые при текущем тренер-фильтре; null, пока группы не загружены. */
    val shown: List<Group>?
        get() = groups?.let { gs ->
            val c = coach ?: return@let gs
            gs.filter { coachKey(it) == c }
        }

    fun open() {
        month = today().take(7); register = null; error = null
        load()
    }

    fun load() {
        viewModelScope.launch {
            runCatching { registerByCoach(api.groups().items.filter { it.active }) }
                .onSuccess {
                    groups = it
                    // After a reload, clear a selection whose group or coach is no longer among
                    // the active groups.
                    if (groupId != null && it.none { g -> g.id == groupId }) groupId = null
                    if (coach != null && it.none { g -> coachKey(g) == coach }) coach = null
                }
                .onFailure { if (groups == null) error = it.userMessage() }

            // Keep the current group if there is one, or else take the first group under the coach
            // filter, or else any group. If nothing is loaded (for example, the first load
            // failed), no register is requested.
            val id = groupId ?: shown?.firstOrNull()?.id ?: groups?.firstOrNull()?.id ?: return@launch
            groupId = id
            fetch(id, month)
        }
    }

    /**
     * Выбор тренера. null → все тренеры (пикер снова показывает все группы).
     * Конкретный тренер: если текущая группа не этого тренера — переключаемся на первую его группу;
     * иначе не перезагружаемся.
     */
    fun pickCoach(key: String?) {
        if (key == coach) return
        coach = key
        val all = groups.orEmpty()
        val current = all.firstOrNull { it.id == groupId }
        // Clearing the filter keeps the current group and does not refetch.
        if (key == null) return
        if (current != null && coachKey(current) == key) return // текущая группа того же тренера — не шумим
        all.firstOrNull { coachKey(it) == key }?.let { pick(it.id) }
    }

    fun pick(id: String) {
        if (id == groupId) return
        // Clear the old table so it isn't shown under the new group.
        groupId = id; register = null
        viewModelScope.launch { fetch(id, month) }
    }

    fun shift(delta: Int) {
        val next = shiftMonth(month, delta)
        // Months are fixed-width "YYYY-MM" strings, so plain string comparison orders them
        // correctly.
        if (next > today().take(7)) return // не дальше текущего месяца
        month = next; register = null
        groupId?.let { viewModelScope.launch { fetch(it, next) } }
    }

    // номер последнего запроса: ответы устаревших запросов не применяются
    private var requestNo = 0

    private suspend fun fetch(id: String, forMonth: String) {
        // Each call takes a new number before the request is awaited. A slower reply for an
        // earlier group or month is then dropped, and loading stays true until the latest reply
        // arrives.
        val my = ++requestNo
        error = null; loading = true
        runCatching { api.register(id, "$forMonth-01", monthEnd(forMonth)) }
            .onSuccess { if (my == requestNo) { register = it; loading = false } }
            .onFailure { if (my == requestNo) { error = it.userMessage(); loading = false } }
    }
}
