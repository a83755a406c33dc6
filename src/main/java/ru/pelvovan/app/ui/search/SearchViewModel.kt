package ru.pelvovan.app.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.AnswerCard
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SearchTarget
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.search
import ru.pelvovan.app.data.remote.searchFeedback
import ru.pelvovan.app.data.remote.userMessage

/**
 * Search screen state: debounced questions, per-kind expansion ("Больше"),
 * drill-in scoped to a card's intent, and per-owner recent queries.
 */
class SearchViewModel(
  private val api: ApiService,
  private val store: SessionStore,
  private val owner: String,
) : ViewModel() {

  private val _state = MutableStateFlow(SearchState())
  val state: StateFlow<SearchState> = _state.asStateFlow()

  private var typeJob: Job? = null
  /** Click reports sent this screen, so scrolling doesn't double-count one. */
  private val reported = mutableSetOf<String>()

  init {
    viewModelScope.launch {
      val mine = readBook().lists.firstOrNull { l -> l.owner == owner }?.items ?: emptyList()
      _state.update { it.copy(recent = mine) }
    }
  }

  fun onQuery(text: String) {
    val prev = _state.value.answer?.q
    val same = normalized(text) == prev // a trailing space keeps the answer steady
    // Typing resets the drill-in scope — "about" refers to the shown answer.
    _state.update {
      if (same) it.copy(query = text) else it.copy(query = text, about = null, beforeAbout = null)
    }
    scheduleSearch(debounceMs = TYPE_DEBOUNCE_MS)
  }

  /** Keyboard search action: ask immediately. */
  fun searchNow() = scheduleSearch(debounceMs = 0)

  /** Tap a recent or an example: ask it now (no debounce). */
  fun useRecent(text: String) {
    _state.update { it.copy(query = text, about = null, beforeAbout = null) }
    scheduleSearch(debounceMs = 0)
  }

  /** Ask a chip as a clean new question. */
  fun ask(q: String) = useRecent(q)

  /**
   * Drill-in: re-ask [target]'s question scoped to its intent id.
   * Keeps the pre-drill answer for [backToList].
   */
  fun refine(target: SearchTarget) {
    // The card's own question wins, then the shown answer's, then the typed text.
    val q = normalized(target.q ?: _state.value.answer?.q ?: _state.value.query)
    if (q.length < MIN_LEN) return
    val about = target.about
    // Cancel any pending typed search so it cannot overwrite the drill-in result.
    typeJob?.cancel()
    _state.update { it.copy(loading = true, error = null) }
    typeJob = viewModelScope.launch {
      try {
        val fresh = search(api, q, about = about)
        // Reports are per answer, so the set resets only when a new answer arrives.
        reported.clear()
        _state.update {
          it.copy(
            answer = fresh,
            loading = false,
            moreLoading = emptySet(),
            expanded = emptySet(),
            about = about,
            beforeAbout = it.beforeAbout ?: it.answer, // keep the original; re-scopes don't bury it
            hidden = emptySet(),
          )
        }
      } catch (e: CancellationException) {
        // Rethrow cancellation so a newer search that cancelled this one doesn't get an error
        // written over its state.
        throw e
      } catch (e: Throwable) {
        val why = userMessage(e)
        _state.update { it.copy(loading = false, error = why) }
      }
    }
  }

  /** Leave the drill-in, back to the whole-query answer (or preview). */
  fun backToList() {
    // Not in a drill-in: nothing to go back to.
    val before = _state.value.beforeAbout ?: return
    typeJob?.cancel()
    reported.clear()
    _state.update {
      it.copy(
        answer = before, loading = false, error = null,
        moreLoading = emptySet(), expanded = emptySet(),
        about = null, beforeAbout = null, hidden = emptySet(),
      )
    }
  }

  /** Report that the card was acted on. */
  fun acted(card: AnswerCard) = feedback(card, "acted")

  /** "Не то": hide the card's intent for the session and report it. */
  fun notIt(card: AnswerCard) {
    _state.update { it.copy(hidden = it.hidden + card.intent) }
    feedback(card, "not_it")
  }

  /** Report once per card+outcome per query — no double-count on re-scroll. */
  private fun feedback(card: AnswerCard, outcome: String) {
    val key = "${card.intent}:$outcome"
    // Cards with a blank intent are never reported. Set.add returns false for a key already sent.
    if (card.intent.isBlank() || !reported.add(key)) return
    viewModelScope.launch {
      try {
        searchFeedback(api, card.intent, outcome)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        // best-effort, silent
      }
    }
  }

  /** Debounced ask: cancels the pending one and searches after [debounceMs]. */
  private fun scheduleSearch(debounceMs: Long) {
    typeJob?.cancel()
    val q = normalized(_state.value.query)
    if (q.length < MIN_LEN) {
      // Below MIN_LEN the screen drops the answer and any drill-in scope.
      _state.update { it.copy(answer = null, loading = false, error = null, expanded = emptySet(), moreLoading = emptySet(), hidden = emptySet(), about = null, beforeAbout = null) }
      return
    }
    // Typing back to the question already on screen: keep its answer.
    if (debounceMs > 0 && _state.value.answer?.q == q && _state.value.error == null) {
      _state.update { it.copy(loading = false) }
      return
    }
    // Read the scope now, because the job runs later and state may change by then.
    val about = _state.value.about // typing a new question cleared the scope in onQuery
    typeJob = viewModelScope.launch {
      delay(debounceMs)
      // Loading shows only after the pause, so a keystroke that cancels the job during the delay
      // never sets it.
      _state.update { it.copy(loading = true, error = null) }
      try {
        val fresh = search(api, q, about = about)
        reported.clear()
        _state.update { it.copy(answer = fresh, loading = false, expanded = emptySet(), moreLoading = emptySet(), hidden = emptySet()) }
      } catch (e: CancellationException) {
        // Rethrow cancellation so a newer search that cancelled this one doesn't get an error
        // written over its state.
        throw e
      } catch (e: Throwable) {
        val why = userMessage(e)
        _state.update { it.copy(loading = false, error = why) }
      }
    }
  }

  /** Fetch a deeper page for one kind and merge it into the shown answer. */
  fun more(kind: String) {
    val asked = _state.value.answer ?: return
    // Only one deep fetch per kind at a time.
    if (kind in _state.value.moreLoading) return
    val about = _state.value.about
    _state.update { it.copy(moreLoading = it.moreLoading + kind) }
    viewModelScope.launch {
      try {
        val fresh = search(api, asked.q, limit = DEEP_LIMIT, deep = kind, about = about)
        val deeper = fresh.groups.firstOrNull { it.kind == kind }
        _state.update { s ->
          val current = s.answer
          // If the query or the drill-in scope changed meanwhile, the expansion is stale — drop it.
          if (current == null || current.q != asked.q || s.about != about) return@update s.copy(moreLoading = s.moreLoading - kind)
          val merged = current.groups.map { g ->
            if (g.kind != kind || deeper == null || deeper.items.size < g.items.size) g else deeper
          }
          s.copy(
            answer = current.copy(groups = merged),
            moreLoading = s.moreLoading - kind,
            expanded = s.expanded + kind,
          )
        }
      } catch (e: CancellationException) {
        // Clear the flag on cancellation too, or this kind would stay blocked from another
        // "Больше".
        _state.update { it.copy(moreLoading = it.moreLoading - kind) }
        throw e
      } catch (e: Throwable) {
        val why = userMessage(e)
        _state.update { it.copy(moreLoading = it.moreLoading - kind, error = why) }
      }
    }
  }

  /** Remember this query (most-recent-first, deduped, capped). */
  fun rememberQuery() {
    val q = normalized(_state.value.query)
    if (q.length < MIN_LEN) return
    // The case-insensitive dedupe moves the query to the front. For example, "abc" with recent
    // ["x", "ABC"] gives ["abc", "x"], capped at MAX_RECENT.
    val items = (listOf(q) + _state.value.recent.filterNot { it.equals(q, ignoreCase = true) }).take(MAX_RECENT)
    _state.update { it.copy(recent = items) }
    saveMine(items)
  }

  /** Clear the visible recents and the stored list for this owner. */
  fun clearRecent() {
    _state.update { it.copy(recent = emptyList()) }
    saveMine(emptyList())
  }

  // --- recent queries: local-first, one multi-owner record ---
  // This owner's list goes first; an empty list drops the owner; the record keeps at most MAX_OWNERS lists.

  private fun saveMine(items: List<String>) {
    viewModelScope.launch {
      val others = readBook().lists.filter { it.owner != owner }
      // With this owner first, the cap drops lists from the end of the others.
      val lists = (if (items.isEmpty()) others else listOf(RecentList(owner, items)) + others)
        .take(MAX_OWNERS)
      runCatching {
        store.setRecentSearches(
          if (lists.isEmpty()) null else recentJson.encodeToString(RecentBook.serializer(), RecentBook(lists)),
        )
      }
    }
  }

  /**
   * A missing or unreadable record reads as an empty book.
   */
  private suspend fun readBook(): RecentBook = runCatching {
    store.recentSearches()?.let { recentJson.decodeFromString(RecentBook.serializer(), it) }
  }.getOrNull() ?: RecentBook()

  companion object {
    const val MIN_LEN = 2
    const val MAX_RECENT = 8
    const val MAX_OWNERS = 6
    /** Pause after typing before asking; queries under [MIN_LEN] characters are ignored. */
    const val TYPE_DEBOUNCE_MS = 250L
    /** "Больше": one kind, one deeper page. */
    const val DEEP_LIMIT = 20
  }
}
