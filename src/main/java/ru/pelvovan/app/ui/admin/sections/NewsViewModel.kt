/*
 * Backs the staff news admin screen: it loads the news list, runs publish, unpublish and delete on
 * list rows, and drives an editor draft that uploads photos and saves text and visibility. All UI
 * data lives in one NewsState held in a StateFlow and replaced through copy. A generation counter
 * drops stale list loads. A session number, stamped on each opened draft, lets late upload,
 * thumbnail and save results skip a draft that has since been closed or replaced. The busy flag
 * stops a row action and a save from running at once; editing calls do nothing until startNew or
 * startEdit has opened a draft.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.NewsCreateRequest
import ru.pelvovan.app.data.remote.NewsEditRequest
import ru.pelvovan.app.data.remote.NewsItem
import ru.pelvovan.app.data.remote.createNews
import ru.pelvovan.app.data.remote.deleteNews
import ru.pelvovan.app.data.remote.editNews
import ru.pelvovan.app.data.remote.publishNews
import ru.pelvovan.app.data.remote.staffNews
import ru.pelvovan.app.data.remote.unpublishNews
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.decodeThumbnail
import ru.pelvovan.app.shrinkImage

class NewsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(NewsState())
    val state: StateFlow<NewsState> = _state.asStateFlow()

    /**
     * Raised by each refresh. A response is applied only while it is still the latest: if refresh
     * A takes 1 and refresh B takes 2, A arriving later sees 1 != 2 and is ignored.
     */
    private var generation = 0
    /**
     * Raised each time the editor opens and copied into NewsDraft.session, so async work can tell
     * which opening it belongs to.
     */
    private var newsSession = 0L
    /**
     * Thumbnail download started by loadThumbs. It is cancelled by a new loadThumbs, by
     * closeEditor, and by a successful save of the same session.
     */
    private var imageJob: Job? = null

    init {
        refresh()
    }

    fun refresh() {
        generation += 1
        val mine = generation
        // Only loading and error are reset; a pending message stays shown.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.staffNews() }
                .onSuccess { response ->
                    if (mine == generation) {
                        _state.update { it.copy(loading = false, items = response.items) }
                    }
                }
                .onFailure { error ->
                    if (mine != generation) return@launch
                    val reason = userMessage(error)
                    _state.update {
                        // With no items yet the failure becomes the screen error. If a list is
                        // already shown, it is kept and the failure only goes into the message.
                        if (it.items.isEmpty()) it.copy(loading = false, error = reason)
                        else it.copy(loading = false, message = "Список не обновился: $reason")
                    }
                }
        }
    }

    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }

    fun showMessage(text: String) {
        _state.update { it.copy(message = text) }
    }

    // --- Быстрые действия со строкой списка ---

    fun publish(id: String) = act("Опубликована — уже на сайте") { api.publishNews(id) }

    fun unpublish(id: String) = act("Снята с сайта, лежит в черновиках") { api.unpublishNews(id) }

    fun delete(id: String) = act("Новость удалена") { api.deleteNews(id) }

    // --- Редактор ---

    fun startNew() {
        _state.update {
            // Each opening gets a fresh session, so results started for an earlier draft no longer
            // match.
            newsSession += 1
            it.copy(editor = NewsDraft(session = newsSession))
        }
    }

    fun startEdit(news: NewsItem) {
        _state.update {
            newsSession += 1
            it.copy(
                editor = NewsDraft(
                    session = newsSession,
                    id = news.id,
                    published = news.published,
                    publishedAt = if (news.published) news.publishedAt else null,
                    title = news.title,
                    body = news.body,
                    images = news.images.map { img -> DraftImage(img.id, img.mime) },
                ),
            )
        }
        // Fetches previews only for this news item's existing images; photos added later get their
        // thumb from addPhoto.
        loadThumbs(news.images.map { it.id })
    }

    fun closeEditor() {
        // Stops pending thumbnail downloads; the thumb cache is cleared along with the editor.
        imageJob?.cancel()
        _state.update { it.copy(editor = null, thumbs = emptyMap()) }
    }

    fun setTitle(value: String) = draftEdit { it.copy(title = value) }

    fun setBody(value: String) = draftEdit { it.copy(body = value) }

    fun movePhoto(index: Int, delta: Int) = draftEdit { d ->
        val target = index + delta
        // An out-of-range move returns the draft unchanged, though draftEdit still marks it dirty.
        // Example: index 0 with delta -1 gives target -1.
        if (target !in d.images.indices) return@draftEdit d
        val list = d.images.toMutableList()
        // Remove, then insert at target. For [a,b,c] with index 0 and delta 1: removing a leaves
        // [b,c], and inserting at 1 gives [b,a,c].
        list.add(target, list.removeAt(index))
        d.copy(images = list)
    }

    /**
     * Drops every image with this id; its cached thumb is kept until the editor closes.
     */
    fun removePhoto(id: String) = draftEdit { d -> d.copy(images = d.images.filterNot { it.id == id }) }

    /** Загружает выбранное фото и добавляет серверный id в черновик; неподходящий формат
     * и повтор уже добавленного фото отклоняются с сообщением. */
    fun addPhoto(picked: PickedFile) {
        val draft = _state.value.editor ?: return
        // The 15-photo cap is checked against the draft's count when the call is made, before
        // anything is uploaded.
        if (draft.images.size >= 15) {
            _state.update { it.copy(message = "В новости не больше 15 фото") }
            return
        }
        // Captured so that a result arriving after the editor closed or reopened does not touch
        // the new draft.
        val mine = draft.session
        _state.update { it.copy(uploading = true) }
        viewModelScope.launch {
            runCatching {
                // Shrinking and decoding run on Dispatchers.Default, off the main thread.
                val prepared = withContext(Dispatchers.Default) { shrinkPickedFile(picked) }
                // The MIME type is normalised by cutting parameters after ';', trimming and
                // lowercasing; "image/PNG; x=1" becomes "image/png".
                val filePrepared = prepared.mime.substringBefore(';').trim().lowercase() in NEWS_MIMES
                if (!filePrepared) {
                    // An unsupported type is not uploaded; the null first element becomes the
                    // format message in onSuccess.
                    Triple(null, prepared, null)
                } else {
                    val uploaded = api.uploadFile(prepared, "other")
                    val thumbPrepared = withContext(Dispatchers.Default) { decodePickedThumb(prepared) }
                    // The thumb size is the shrunk byte count; the bitmap itself may be null if
                    // decoding fails.
                    Triple(uploaded, prepared, Thumb(thumbPrepared, prepared.bytes.size.toLong()))
                }
            }.onSuccess { (uploaded, prepared, thumb) ->
                val problem = when {
                    uploaded == null -> "«${prepared.name}»: для новости подходят фото JPEG или PNG"
                    // The MIME type the server reports is checked again the same way; a null
                    // server MIME type passes.
                    uploaded.mime?.substringBefore(';')?.trim()?.lowercase().let { it != null && it !in NEWS_MIMES } ->
                        "«${prepared.name}»: для новости подходят фото JPEG или PNG"
                    // The duplicate check runs after the upload finishes, against the draft's
                    // images at that moment.
                    _state.value.editor?.images?.any { it.id == uploaded.id } == true ->
                        "Это фото уже есть в новости"
                    else -> null
                }
                _state.update { s ->
                    val active = s.editor
                    // When the draft is gone or belongs to another session, only the uploading
                    // flag is cleared.
                    if (active == null || active.session != mine) return@update s.copy(uploading = false)
                    if (problem != null || uploaded == null || thumb == null) {
                        s.copy(message = problem, uploading = false)
                    } else {
                        // The stored size is the server's if positive, otherwise the shrunk byte
                        // count; the MIME type falls back to the local one.
                        s.copy(
                            uploading = false,
                            thumbs = s.thumbs + (uploaded.id to thumb),
                            editor = active.copy(
                                images = active.images + DraftImage(uploaded.id, uploaded.mime ?: prepared.mime, uploaded.size.takeIf { it > 0 } ?: prepared.bytes.size.toLong()),
                                dirty = true,
                            ),
                        )
                    }
                }
            }.onFailure { error ->
                val reason = userMessage(error)
                // Any exception from shrinking, uploading or decoding ends the upload with a
                // message, whatever the current session.
                _state.update { it.copy(message = reason, uploading = false) }
            }
        }
    }

    fun publishDraft() = save(publish = true)

    fun saveAsDraft() = save(publish = false)

    /**
     * publish = true publishes, false keeps or moves the item to drafts, and null saves text
     * without changing status.
     */
    fun savePublished() = save(publish = null)

    private fun save(publish: Boolean?) {
        val draft = _state.value.editor ?: return
        // A save is refused while a row action or another save is running.
        if (_state.value.busy) return
        // The trimmed text is validated and sent; the draft keeps what the user typed.
        val title = draft.title.trim()
        val body = draft.body.trim()
        val titleError = when {
            // Lengths count UTF-16 chars after trimming; "  ab " becomes "ab", length 2, and
            // fails.
            title.length < 3 -> "Заголовок — хотя бы три буквы"
            title.length > 200 -> "Заголовок длиннее 200 знаков: сократите"
            else -> null
        }
        val bodyError = when {
            body.isEmpty() -> "Напишите текст новости"
            body.length > 20000 -> "Текст длиннее 20 000 знаков: разбейте на две новости"
            else -> null
        }
        if (titleError != null || bodyError != null) {
            // Errors are written onto the draft and nothing is sent.
            _state.update { it.copy(editor = draft.copy(titleError = titleError, bodyError = bodyError)) }
            return
        }
        // The list order here is the photo order sent to the server.
        val imageIds = draft.images.map { it.id }
        val mine = draft.session
        _state.update { it.copy(busy = true) }
        // The draft is passed as it is now; edits made while the save runs are not included.
        viewModelScope.launch { saveNewsDraft(draft, title, body, imageIds, publish, mine) }
    }

    /**
     * With no editor open this does nothing; any change, even one with no effect, sets dirty.
     */
    private fun draftEdit(change: (NewsDraft) -> NewsDraft) {
        _state.update { s ->
            val active = s.editor ?: return@update s
            s.copy(editor = change(active).copy(dirty = true))
        }
    }

    private fun loadThumbs(ids: List<String>) {
        imageJob?.cancel()
        val known = _state.value.thumbs.keys
        // Ids already in the thumb cache are skipped.
        val missing = ids.filterNot(known::contains)
        if (missing.isEmpty()) return
        val mine = _state.value.editor?.session ?: return
        imageJob = viewModelScope.launch {
            for (id in missing) {
                val owner = _state.value.editor
                // Between downloads the loop stops if the editor was closed or reopened.
                if (owner == null || owner.session != mine) break
                // A failed download or decode is skipped silently, and that image has no thumb.
                runCatching {
                    val bytes = api.fileBytes(id).first
                    val bmp = withContext(Dispatchers.Default) { decodeThumbnail(bytes, 320) }
                    Thumb(bmp, bytes.size.toLong())
                }.onSuccess { thumb ->
                    _state.update {
                        // The session is checked again at write time, since the editor may have
                        // changed during the download.
                        if (it.editor?.session == mine) it.copy(thumbs = it.thumbs + (id to thumb)) else it
                    }
                }
            }
        }
    }

    /** Общая обёртка короткого действия над строкой списка (publish/unpublish/delete): ставит
     * busy, после успеха показывает `done` и обновляет список, иначе — сообщение об ошибке. */
    private fun act(done: String, block: suspend () -> Unit) {
        // A call while busy is dropped, not queued.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess {
                    _state.update { it.copy(busy = false, message = done) }
                    // The list is reloaded only after success.
                    refresh()
                }
                .onFailure { error ->
                    _state.update { it.copy(busy = false, message = userMessage(error)) }
                }
        }
    }

    /** Shrink a freshly-picked photo (see shrinkImage). */
    private fun shrinkPickedFile(picked: PickedFile): PickedFile = shrinkImage(picked)

    /** Decode the just-picked file into a small preview thumbnail. */
    private fun decodePickedThumb(file: PickedFile): ImageBitmap? = decodeThumbnail(file.bytes, 320)

    /** Сохранение черновика: текст и видимость согласуются. Создание сразу опубликованной новости не дёргает лишний
     *  publish; публикация и снятие с публикации идут ПОСЛЕ записи текста. Любой сбой показывается: если текст уже
     *  сохранён, а статус — нет, админ узнаёт об этом, а лента обновляется. Редактор закрывается только тогда, когда
     *  в нём всё ещё открыт черновик той же сессии. */
    private suspend fun saveNewsDraft(
        draft: NewsDraft,
        title: String,
        body: String,
        ids: List<String>,
        publish: Boolean?,
        session: Long,
    ) {
        // Set once the text is written, so a later failure of the status call can be reported as a
        // partial save.
        var saved = false
        val id = draft.id
        val r =
            runCatching {
                if (id == null) {
                    // On create the publish flag travels in the request, and both null and false
                    // mean unpublished.
                    api.createNews(NewsCreateRequest(title, body, ids, publish == true))
                    saved = true
                    return@runCatching
                }
                api.editNews(id, NewsEditRequest(title, body, ids))
                saved = true
                // Status is changed only when it differs from the draft's published flag. A
                // published draft saved with false calls unpublish; with null neither call is
                // made.
                if (publish == true && !draft.published) {
                    api.publishNews(id)
                } else if (publish == false && draft.published) {
                    api.unpublishNews(id)
                }
            }
        r.fold(
            onSuccess = {
                val how = when {
                    // The wording follows the requested status; publish = false on a published
                    // draft reports that it was taken off the site.
                    publish == true -> "Опубликована — уже на сайте"
                    publish == null -> "Сохранено, на сайте уже новая версия"
                    draft.published -> "Сохранено и снято с сайта"
                    else -> "Черновик сохранён"
                }
                if (_state.value.editor?.session == session) imageJob?.cancel()
                _state.update {
                    if (it.editor?.session == session) {
                        it.copy(
                            message = how,
                            editor = null,
                            busy = false,
                            thumbs = emptyMap(),
                        )
                    } else {
                        // другая новость уже открыта — не затираем её; imageJob здесь не трогаем
                        it.copy(message = how, busy = false)
                    }
                }
                refresh()
            },
            onFailure = { e ->
                val reason = e.userMessage()
                _state.update {
                    // After a partial save the message says the text was stored. The dirty flag is
                    // cleared only for the same session's draft, and the list is reloaded.
                    it.copy(
                        message = if (saved) "Текст сохранён, но статус не сменился: $reason" else reason,
                        // текст уже записан — у открытого черновика той же сессии сбрасывается флаг несохранённых правок
                        editor = if (saved && it.editor?.session == session) it.editor?.copy(dirty = false) ?: it.editor else it.editor,
                        busy = false,
                    )
                }
                if (saved) refresh()
            },
        )
    }
}
