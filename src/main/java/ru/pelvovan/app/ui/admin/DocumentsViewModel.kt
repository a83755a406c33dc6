/*
 * Keeps one athlete's documents screen in a single StateFlow and runs loading, saving and file
 * viewing through ApiService. open picks the athlete and starts refresh, and close resets
 * everything. Each coroutine captures the id when it starts and writes its result only if that id
 * is still athleteId, so responses for a previous athlete are dropped. Edits stay local in values
 * until save sends the DOC_KEYS subset and then reloads.
 */
package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.DocumentKind
import ru.pelvovan.app.data.remote.userMessage

/** Паспорт «Документы спортсмена»: просмотр и редактирование документов. */
class DocumentsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(DocumentsState())
    val state: StateFlow<DocumentsState> = _state.asStateFlow()

    /** id открытого паспорта; «залипшая» загрузка прошлого спортсмена в него не попадёт. */
    private var athleteId: String? = null
    /**
     * Only the latest load is kept: open and refresh cancel the previous job, so an older response
     * cannot overwrite a newer one.
     */
    private var loadJob: Job? = null

    fun open(id: String) {
        // Reopening the same athlete keeps the current state, including unsaved edits, and does
        // not reload.
        if (id == athleteId) return
        athleteId = id
        loadJob?.cancel()
        // A fresh state drops the previous athlete's documents, edits and viewer before the new
        // load starts.
        _state.value = DocumentsState(athleteId = id)
        refresh()
    }

    fun close() {
        athleteId = null
        loadJob?.cancel()
        _state.value = DocumentsState()
    }

    fun refresh() {
        val id = athleteId ?: return
        _state.update { it.copy(loading = true, error = null) }
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            runCatching { api.staffDocuments(id) }
                .onSuccess { d ->
                    if (id == athleteId) _state.update {
                        // values is replaced by server data, so any unsaved edits are lost on
                        // every successful load, including the one after save.
                        it.copy(loading = false, documents = d, values = d.data)
                    }
                }
                .onFailure { e ->
                    if (id == athleteId) {
                        _state.update { it.copy(loading = false, error = userMessage(e)) }
                    }
                }
        }
    }

    /** Правка поля до сохранения (только локально). */
    fun edit(key: String, value: String) {
        // A repeated key overwrites the earlier edit; keys outside DOC_KEYS are stored here but
        // filtered out on save.
        _state.update { it.copy(values = it.values + (key to value)) }
    }

    /** Сохранить поля документов (только ключи из DOC_KEYS) для текущего спортсмена. */
    fun save() {
        val id = athleteId ?: return
        // A second save is ignored while one is in flight.
        if (_state.value.saving) return
        val values = _state.value.values.filterKeys { it in DOC_KEYS }
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            runCatching { api.saveDocuments(id, values) }
                .onSuccess {
                    if (id == athleteId) {
                        _state.update { it.copy(saving = false, notice = "Данные сохранены") }
                        // Reloading shows what the server stored; refresh also sets loading and
                        // clears error.
                        refresh()
                    }
                }
                .onFailure { e ->
                    if (id == athleteId) {
                        _state.update { it.copy(saving = false, error = userMessage(e)) }
                    }
                }
        }
    }

    fun openDocument(kind: DocumentKind) {
        val id = athleteId ?: return
        // The checks below compare by identity with this instance, so opening another document or
        // the same kind again replaces it and makes this request's result stale.
        val opened = ViewedFile("doc-${kind.key}", kind.title, true)
        _state.update { it.copy(viewing = opened) }
        viewModelScope.launch {
            runCatching { api.documentBytes(id, kind.key) }
                .onSuccess { (bytes, mime) ->
                    if (id == athleteId) _state.update {
                        // If the viewer was closed or another document opened meanwhile, the late
                        // bytes are dropped.
                        if (it.viewing !== opened) it else it.copy(viewing = opened.copy(loading = false, bytes = bytes, mime = mime))
                    }
                }
                .onFailure { e ->
                    if (id == athleteId) _state.update {
                        // On failure the viewer closes and the error shows, but only if this
                        // request's viewer is still displayed.
                        if (it.viewing !== opened) it else it.copy(viewing = null, error = userMessage(e))
                    }
                }
        }
    }

    /**
     * Pending byte loads for the closed viewer then fail the identity check and change nothing.
     */
    fun closeFile() = _state.update { it.copy(viewing = null) }

    /**
     * Only notice is cleared; error stays set.
     */
    fun clearMessage() = _state.update { it.copy(notice = null) }
}
