package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.AuditEntry
import ru.pelvovan.app.data.remote.auditFeed
import ru.pelvovan.app.data.remote.undoAuditAction
import ru.pelvovan.app.data.remote.userMessage

/** Журнал действий: лента записей аудита с фильтрами (половина, только отменяемые, поиск)
 *  и отменой отдельных действий. */
class JournalViewModel(private val api: ApiService) : ViewModel() {

  private val _state = MutableStateFlow(JournalState())
  val state: StateFlow<JournalState> = _state.asStateFlow()

  /** Номер последней загрузки: ответы более ранних загрузок отбрасываются, чтобы не затереть
   *  свежие данные. */
  private var generation = 0

  init {
    load()
  }

  fun refresh() = load(keep = true)

  fun search() = load()

  fun setHalf(half: JournalHalf) {
    if (_state.value.half == half) return
    _state.update { it.copy(half = half) }
    load()
  }

  fun setOnly(onlyUndoable: Boolean) {
    if (_state.value.onlyUndoable == onlyUndoable) return
    _state.update { it.copy(onlyUndoable = onlyUndoable) }
    load()
  }

  /**
   * Only stores the text; the feed reloads with it on search().
   */
  fun setQuery(text: String) {
    _state.update { it.copy(query = text) }
  }

  fun clearMessage() {
    _state.update { it.copy(message = null) }
  }

  /**
   * Обновляет ленту. [keep] — не стирать текущий список на время загрузки; при ошибке, если список
   * не пуст, показываем сообщение вместо ошибки. Список заменяется только успешным ответом.
   */
  private fun load(keep: Boolean = false) {
    // Each call takes a new number, and any response tagged with an older one is dropped, so only
    // the latest request sets items or error.
    val gen = ++generation
    // Filters are captured before launching, so the request uses the half, flag and query as they
    // were at call time.
    val asked = _state.value
    _state.update { it.copy(loading = true, items = if (keep) it.items else emptyList(), error = null) }
    viewModelScope.launch {
      runCatching { api.auditFeed(asked.half.key, asked.onlyUndoable, asked.query).items }
        .onSuccess { fresh -> if (gen == generation) _state.update { it.copy(loading = false, items = fresh) } }
        .onFailure { e ->
          if (gen != generation) return@onFailure
          val why = e.userMessage()
          _state.update {
            // The error screen only replaces an empty list; shown entries stay, and the failure
            // becomes a message.
            if (it.items.isEmpty()) it.copy(loading = false, error = why)
            else it.copy(loading = false, message = "Журнал не обновился: $why")
          }
        }
    }
  }

  fun undo(entry: AuditEntry) {
    // Only one undo runs at a time; further taps are ignored until it finishes.
    if (_state.value.undoing != null) return
    _state.update { it.copy(undoing = entry.id) }
    viewModelScope.launch {
      runCatching { api.undoAuditAction(entry.id) }
        .onSuccess { done ->
          val why = done.message.ifBlank { "Действие отменено" }
          _state.update { it.copy(message = why, undoing = null) }
          // Пересборка по текущим фильтрам.
          load(keep = true)
        }
        .onFailure { e ->
          val why = e.userMessage()
          _state.update { it.copy(message = why, undoing = null) }
        }
    }
  }
}
