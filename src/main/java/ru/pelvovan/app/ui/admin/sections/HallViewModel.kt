/*
 * Holds the state of an admin screen for a seasonal hall of awarded titles and drives it through
 * ApiService calls. A board load fetches the season board plus the nominations, ignores answers
 * from older loads, resets per-season candidate data when the season changes, then fetches
 * candidates for the first nomination. Candidate loads for each nomination code are tracked in
 * loading and failed sets, and their answers are dropped if the season has moved on. The
 * nomination and title actions all run through perform, which on success shows a message, clears
 * candidates and reloads the current season.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.AwardTitleRequest
import ru.pelvovan.app.data.remote.NominationForm
import ru.pelvovan.app.data.remote.userMessage

class HallViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(HallState())
    val state: StateFlow<HallState> = _state.asStateFlow()
    /**
     * The last season reported by a successful board load. It stays null until then, and
     * loadCandidates does nothing while it is null.
     */
    private var season: String? = null
    // Counter of board loads; answers to older loads are ignored.
    private var boardRequest = 0

    init { refresh() }

    fun refresh() = load(season)

    private fun load(target: String?) {
        // The counter is bumped before launching. With loads 1 and 2 both in flight, answer 1 sees
        // boardRequest equal to 2 and is discarded.
        val request = ++boardRequest
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching {
                val board = api.hallBoard(target)
                // A nominations failure becomes null, so the board still shows and the previously
                // held rules are kept.
                val noms = runCatching { api.nominations() }.getOrNull()
                board to noms
            }.onSuccess { (board, noms) ->
                if (request != boardRequest) return@onSuccess
                // This is compared before season is overwritten. Switching from season A to B
                // clears candidates and their loading and failed sets, so A's lists never appear
                // under B.
                val newSeason = board.season != season
                season = board.season
                _state.update {
                    it.copy(
                        loading = false, board = if (noms != null) board.copy(nominations = noms.items) else board,
                        rules = noms?.rules ?: it.rules,
                        candidates = if (newSeason) emptyList() else it.candidates,
                        candidatesLoading = if (newSeason) emptySet() else it.candidatesLoading,
                        candidatesFailed = if (newSeason) emptySet() else it.candidatesFailed,
                    )
                }
                // The first code comes from the board as hallBoard returned it, not from the
                // separately fetched nominations list.
                board.nominations.firstOrNull()?.code?.let(::loadCandidates)
            }.onFailure { e ->
                if (request != boardRequest) return@onFailure
                _state.update {
                    it.copy(
                        loading = false,
                        error = e.userMessage(),
                        message = when {
                            // Once a board is shown, the current message is kept. Only a failed
                            // first load sets one, and it names the season when a different one
                            // was requested.
                            it.board != null -> it.message
                            target != null && target != season ->
                                "Сезон $target не открылся: ${e.userMessage()}"
                            else -> e.userMessage()
                        },
                    )
                }
            }
        }
    }

    fun openSeason(value: String) = load(value)

    fun loadCandidates(code: String) {
        // The season is captured now so the answer can be checked against the season current when
        // it arrives.
        val target = season ?: return
        // Marking the code as loading and clearing its failed flag lets a retry after a failure
        // show progress again.
        _state.update { it.copy(candidatesLoading = it.candidatesLoading + code, candidatesFailed = it.candidatesFailed - code) }
        viewModelScope.launch {
            runCatching { api.hallCandidates(target, code).items }
                .onSuccess { items ->
                    if (target != season) return@onSuccess
                    _state.update {
                        it.copy(
                            candidatesLoading = it.candidatesLoading - code,
                            candidates = it.candidates.filterNot { old -> old.nomination == code } + items,
                        )
                    }
                }
                .onFailure {
                    if (target != season) return@onFailure
                    _state.update {
                        it.copy(
                            candidatesLoading = it.candidatesLoading - code,
                            candidatesFailed = it.candidatesFailed + code,
                        )
                    }
                }
        }
    }

    fun addNomination(form: NominationForm) = perform("Номинация заведена") { api.addNomination(form) }
    fun editNomination(id: String, form: NominationForm) = perform("Номинация изменена") { api.editNomination(id, form) }
    fun dropNomination(id: String) = perform("Номинация удалена") { api.deleteNomination(id) }
    fun removeTitle(id: String) = perform("Звание снято") { api.removeTitle(id) }
    fun award(code: String, title: String, athleteId: String, name: String) =
        perform("«$title» присуждено: $name") { api.awardTitle(AwardTitleRequest(athleteId, code, title, season.orEmpty())) }

    private fun perform(done: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { block() }.onSuccess {
                // Candidates are cleared because a reload of an unchanged season keeps them, and
                // afterwards only the first nomination's list is fetched again.
                _state.update { it.copy(message = done, candidates = emptyList()) }
                refresh()
            }.onFailure { e -> _state.update { it.copy(error = e.userMessage(), message = e.userMessage()) } }
        }
    }

    fun exportSeason(target: String) {
        // The identity checks below compare against this instance. If a later export or closeFile
        // replaces it, the result is ignored. On success the text placeholder becomes CSV bytes.
        val opened = ViewedFile("hall-$target", "Итоги сезона $target", text = true)
        _state.update { it.copy(viewing = opened) }
        viewModelScope.launch {
            runCatching { api.hallCsv(target) }
                .onSuccess { bytes -> _state.update { if (it.viewing !== opened) it else it.copy(viewing = opened.copy(bytes = bytes, text = false, mime = "text/csv")) } }
                .onFailure { e -> _state.update { if (it.viewing !== opened) it else it.copy(viewing = null, error = e.userMessage()) } }
        }
    }

    fun closeFile() = _state.update { it.copy(viewing = null) }
    fun clearMessage() = _state.update { it.copy(message = null) }
}
