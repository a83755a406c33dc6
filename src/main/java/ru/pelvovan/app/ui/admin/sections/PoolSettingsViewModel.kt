/*
 * Backs the admin "pool settings" screen, keeping all of its data in one StateFlow of
 * PoolSettingsState that the UI observes. load() fetches the whole settings snapshot, and each
 * section is saved through save/saveSaying, which let only one save run at a time and can refuse
 * while a file upload is running. Prices, coaches, closures, articles and rubrics are fetched by
 * their own load calls, which keep old data on failure and show an error only when nothing has
 * loaded yet. Private request counters make late responses to superseded calls get dropped.
 * One-shot results (opened, uploaded, directionDone, articleDone, info, error) stay in state until
 * the UI clears them with the matching taken/clear/pageOpened call.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.decodeThumbnail
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.BlogRubricsResponse
import ru.pelvovan.app.data.remote.PoolArticle
import ru.pelvovan.app.data.remote.PoolArticleRequest
import ru.pelvovan.app.data.remote.PoolArticlesResponse
import ru.pelvovan.app.data.remote.addBlogRubric
import ru.pelvovan.app.data.remote.addPoolArticle
import ru.pelvovan.app.data.remote.blogRubrics
import ru.pelvovan.app.data.remote.deleteBlogRubric
import ru.pelvovan.app.data.remote.deletePoolArticle
import ru.pelvovan.app.data.remote.orderBlogRubrics
import ru.pelvovan.app.data.remote.orderPoolArticles
import ru.pelvovan.app.data.remote.poolArticle
import ru.pelvovan.app.data.remote.poolArticles
import ru.pelvovan.app.data.remote.renameBlogRubric
import ru.pelvovan.app.data.remote.restoreBlogRubric
import ru.pelvovan.app.data.remote.savePoolArticle
import ru.pelvovan.app.data.remote.CoachPersonalRequest
import ru.pelvovan.app.data.remote.CoachProfileData
import ru.pelvovan.app.data.remote.PoolChecklistForm
import ru.pelvovan.app.data.remote.PoolClosurePreview
import ru.pelvovan.app.data.remote.PoolClosureRequest
import ru.pelvovan.app.data.remote.PoolClosuresResponse
import ru.pelvovan.app.data.remote.PoolCoachDecision
import ru.pelvovan.app.data.remote.PoolCoachesResponse
import ru.pelvovan.app.data.remote.PoolDirection
import ru.pelvovan.app.data.remote.PoolDirectionRequest
import ru.pelvovan.app.data.remote.PoolDirectionsResponse
import ru.pelvovan.app.data.remote.PoolInfoForm
import ru.pelvovan.app.data.remote.PoolPricesRequest
import ru.pelvovan.app.data.remote.PoolPricesResponse
import ru.pelvovan.app.data.remote.PoolRulesForm
import ru.pelvovan.app.data.remote.PoolSettingsResponse
import ru.pelvovan.app.data.remote.PoolTimelineForm
import ru.pelvovan.app.data.remote.addPoolDirection
import ru.pelvovan.app.data.remote.approveCoachProfile
import ru.pelvovan.app.data.remote.closePool
import ru.pelvovan.app.data.remote.deletePoolDirection
import ru.pelvovan.app.data.remote.editPoolDirection
import ru.pelvovan.app.data.remote.orderPoolDirections
import ru.pelvovan.app.data.remote.poolClosures
import ru.pelvovan.app.data.remote.poolCoaches
import ru.pelvovan.app.data.remote.poolPrices
import ru.pelvovan.app.data.remote.poolSettings
import ru.pelvovan.app.data.remote.previewPoolClosure
import ru.pelvovan.app.data.remote.rejectCoachProfile
import ru.pelvovan.app.data.remote.reopenPool
import ru.pelvovan.app.data.remote.savePoolChecklist
import ru.pelvovan.app.data.remote.savePoolCoach
import ru.pelvovan.app.data.remote.savePoolCoachPersonal
import ru.pelvovan.app.data.remote.savePoolInfo
import ru.pelvovan.app.data.remote.savePoolPrices
import ru.pelvovan.app.data.remote.savePoolRules
import ru.pelvovan.app.data.remote.savePoolTimeline
import ru.pelvovan.app.data.remote.savePoolWater
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.coach.PHOTO_MIMES
import ru.pelvovan.app.ui.coach.PhotoRefusal

/** Страницы «Настроек бассейна». */
enum class SettingsPage(val title: String) {
    /**
     * Each entry carries the page heading in title, and the order of the entries is their ordinal
     * order.
     */
    Info("О бассейне"),
    Timeline("Как проходят тренировки"),
    Rules("Правила"),
    Checklist("Что взять с собой"),
    Directions("Направления"),
    Prices("Цены"),
    Coaches("Тренеры на сайте"),
    Closures("Закрытие бассейна"),
}

/** Загруженный файл: request — номер загрузки, slot — куда его положить. */
data class PoolUpload(val request: Int, val id: String, val slot: String)

/**
 * Each *Failed field holds a message only while its matching data is still null, because the load
 * methods never set it once data exists; info and error are messages that stay shown until
 * clearMessage/clearError.
 */
data class PoolSettingsState(
    val loading: Boolean = false,
    val loaded: PoolSettingsResponse? = null,
    val loadError: String? = null,
    val opened: SettingsPage? = null,
    /** Сообщение об успехе. */
    val info: String? = null,
    val error: String? = null,
    val saving: Boolean = false,
    val saved: String? = null,
    val uploading: Boolean = false,
    val uploadSlot: String? = null,
    val uploaded: PoolUpload? = null,
    /** mime медиа по их id */
    val media: Map<String, String> = emptyMap(),
    val thumbs: Map<String, ImageBitmap> = emptyMap(),
    val thumbsFailed: Set<String> = emptySet(),
    val directionDone: PoolDirectionDone? = null,
    val prices: PoolPricesResponse? = null,
    val pricesFailed: String? = null,
    val coaches: PoolCoachesResponse? = null,
    val coachesFailed: String? = null,
    val closures: PoolClosuresResponse? = null,
    val closuresFailed: String? = null,
    val preview: PoolClosurePreview? = null,
    val previewLoading: Boolean = false,
    val previewError: String? = null,
    val previewTarget: PoolClosureRequest? = null,
    val articles: PoolArticlesResponse? = null,
    val articlesFailed: String? = null,
    val article: PoolArticle? = null,
    val articleFailed: String? = null,
    val articleDone: PoolArticleDone? = null,
    val rubrics: BlogRubricsResponse? = null,
    val rubricsFailed: String? = null,
)

/**
 * «Настройки бассейна»: загружает снимок всех настроек и сохраняет их разделы.
 */
class PoolSettingsViewModel(internal val api: ApiService) : ViewModel() {

    /**
     * All writes go through update, which applies the lambda to the latest value, so concurrent
     * coroutines don't overwrite each other's fields.
     */
    internal val _state = MutableStateFlow(PoolSettingsState())
    val state: StateFlow<PoolSettingsState> = _state.asStateFlow()

    /** Уже запрошенные превью. */
    internal val thumbsAsked = mutableSetOf<String>()

    /** Загружает все настройки; ответ на устаревший запрос не применяется. */
    fun load() {
        // Every call takes a new number, and a response is applied only if no later load() started
        // before it arrived; saves that end in load() rely on this.
        loadRequest++
        val req = loadRequest
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            runCatching { api.poolSettings() }
                .onSuccess { settings ->
                    if (req != loadRequest) return@onSuccess
                    // Media of the four text sections and of every direction are joined so their
                    // mime types are known by id; they are added to the existing map, so ids known
                    // from uploads stay, and a repeated id takes the new mime.
                    val allMedia = settings.info.media + settings.timeline.media +
                            settings.checklist.media + settings.rules.media +
                            settings.directions.flatMap { it.media }
                    _state.update {
                        it.copy(
                            loading = false,
                            loaded = settings,
                            loadError = null,
                            media = it.media + allMedia.associate { m -> m.id to m.mime }
                        )
                    }
                    // Runs after the snapshot is in state; loadThumb skips ids it has already
                    // asked for, so reloads don't fetch the same pictures again.
                    directionThumbs(settings.directions)
                }
                .onFailure { e ->
                    if (req != loadRequest) return@onFailure
                    // With no snapshot yet, the failure becomes loadError (blank message becomes
                    // "Нет ответа"); with a snapshot, the old data stays and info says "Не
                    // обновилось: …", or info is set to null if the message is blank.
                    val msg = e.userMessage()
                    _state.update { cur ->
                        if (cur.loaded == null) cur.copy(loading = false, loadError = msg.ifBlank { "Нет ответа" })
                        else cur.copy(loading = false, info = msg.takeIf { it.isNotBlank() }?.let { "Не обновилось: $it" })
                    }
                }
        }
    }

    /**
     * These reset the message fields once the UI has shown them.
     */
    fun clearMessage() = _state.update { it.copy(info = null) }

    fun clearError() = _state.update { it.copy(error = null) }

    /**
     * opened is a one-shot request to open a page; pageOpened resets it to null so the same page
     * can be requested again.
     */
    fun openPage(page: SettingsPage) = _state.update { it.copy(opened = page) }

    fun pageOpened() = _state.update { it.copy(opened = null) }

    /** Счётчики запросов: ответ на устаревший запрос отбрасывается. */
    private var loadRequest = 0
    /**
     * Same scheme as loadRequest, for direction results, uploads, closure previews, article loads
     * and article results.
     */
    private var directionDoneRequest = 0
    private var uploadRequest = 0
    private var previewRequest = 0
    private var articleRequest = 0
    private var articleDoneRequest = 0
    /**
     * Id of the article last asked for or last saved; ensureArticle uses it to avoid asking twice.
     */
    private var articleWanted: String? = null

    /**
     * Same as saveSaying, but the success message is fixed in advance and call returns nothing.
     */
    private fun save(done: String, onDone: () -> Unit, waitUpload: Boolean = true, call: suspend () -> Unit) =
        saveSaying(onDone, waitUpload) { call(); done }

    /**
     * A call made while another save is running is dropped without a message. With waitUpload, a
     * save during an upload is refused with an error instead of starting.
     */
    private fun saveSaying(onDone: () -> Unit, waitUpload: Boolean = true, call: suspend () -> String) {
        if (_state.value.saving) return
        if (waitUpload && _state.value.uploading) {
            _state.update { it.copy(error = "Дождитесь, пока загрузится файл, — потом сохраните") }
            return
        }
        // Clears the previous error so a failed save's message doesn't stay next to a new attempt.
        _state.update { it.copy(saving = true, saved = null, error = null) }
        viewModelScope.launch {
            runCatching { call() }
                .onSuccess { said ->
                    _state.update { it.copy(saving = false, info = said) }
                    // onDone runs only after success and after saving is already false, so the
                    // screen it opens or closes sees a free state.
                    onDone()
                }
                .onFailure { e ->
                    val msg = e.userMessage()
                    _state.update { it.copy(saving = false, error = msg) }
                }
        }
    }

    /** Сохраняет «О бассейне» и перезагружает настройки. */
    fun saveInfo(form: PoolInfoForm, onDone: () -> Unit) =
        save("«О бассейне» сохранено", onDone) { api.savePoolInfo(form); load() }

    /**
     * Like saveInfo: the load() inside call starts a separate reload, so the success message can
     * appear before the fresh snapshot arrives.
     */
    fun saveTimeline(form: PoolTimelineForm, onDone: () -> Unit) {
        save("«Как проходят тренировки» сохранено", onDone) {
            api.savePoolTimeline(form)
            load()
        }
    }

    /**
     * Same flow as saveTimeline, for the checklist section.
     */
    fun saveChecklist(value: PoolChecklistForm, onDone: () -> Unit) {
        save("«Что взять с собой» сохранено", onDone) {
            api.savePoolChecklist(value)
            load()
        }
    }

    /**
     * Same flow as saveTimeline, for the rules section.
     */
    fun saveRules(value: PoolRulesForm, onDone: () -> Unit) {
        save("Правила сохранены", onDone) {
            api.savePoolRules(value)
            load()
        }
    }

    /**
     * Passes the text as typed and does no reload; only the water field of the current snapshot is
     * replaced from the response, and nothing changes if no snapshot is loaded.
     */
    fun saveWater(tempC: String) {
        save("Температура воды сохранена", {}) {
            val r = api.savePoolWater(tempC)
            _state.update {
                it.copy(loaded = it.loaded?.copy(water = r.water))
            }
        }
    }

    /** Подставить направления из ответа АПИ и запомнить mime их медиа */
    private fun takeDirections(r: PoolDirectionsResponse) {
        // The direction list changes only when a snapshot exists, but the media types are added in
        // every case.
        _state.update {
            it.copy(
                loaded = it.loaded?.copy(directions = r.directions),
                media = it.media + r.directions.flatMap { d -> d.media }
                    .associate { media -> media.id to media.mime }
            )
        }
        directionThumbs(r.directions)
    }

    // Превью грузится, только если первое медиа направления — не видео
    private fun directionThumbs(directions: List<PoolDirection>) {
        // A direction with no media, or whose first media reports isVideo(), gets no thumbnail
        // request; other media after the first are not fetched here.
        directions.mapNotNull { d -> d.media.firstOrNull()?.takeIf { m -> !m.isVideo() }?.id }
            .forEach(::loadThumb)
    }

    /**
     * Runs as a normal save, so it is refused while a file upload is running.
     */
    fun saveDirection(id: String?, body: PoolDirectionRequest) {
        save(
            if (id == null) "Направление добавлено" else "Направление сохранено",
            {}
        ) {
            // Ids are taken before the call so that, after an add, the new direction can be found
            // as the one that wasn't there.
            val before = _state.value.loaded?.directions.orEmpty().map { it.id }.toSet()
            val r = if (id == null) api.addPoolDirection(body) else api.editPoolDirection(id, body)
            takeDirections(r)
            // An edit targets its own id. After an add, the target is the new direction with the
            // largest sort, or null if none is new. Example: before {a, b}, response {a, b, c with
            // sort 3}, so the target is c.
            val targetId = id ?: r.directions
                .filterNot { old -> old.id in before }.maxByOrNull { d -> d.sort }?.id
            // The counter grows on every save, so saving the same direction twice still gives a
            // value that differs, and StateFlow does not drop it as equal.
            _state.update { st ->
                st.copy(
                    directionDone = PoolDirectionDone(
                        ++directionDoneRequest,
                        id,
                        targetId
                    )
                )
            }
        }
    }

    /**
     * waitUpload is false, so a direction can be deleted while a file is uploading; the result has
     * the deleted id and no target.
     */
    fun deleteDirection(id: String) {
        save("Направление удалено", {}, false) {
            takeDirections(api.deletePoolDirection(id))
            // The counter makes every delete a new, distinct value, like after saveDirection.
            _state.update { s -> s.copy(directionDone = PoolDirectionDone(++directionDoneRequest, id, null)) }
        }
    }

    /**
     * Clears only if the state still holds this exact result, so a newer one that came meanwhile
     * is kept.
     */
    fun directionDoneTaken(done: PoolDirectionDone) {
        _state.update { s -> if (s.directionDone == done) s.copy(directionDone = null) else s }
    }

    /**
     * Moves a direction optimistically and sends the new order. Example: [a, b, c], move c by -1:
     * from 2, to 1, removeAt(2) takes c, add(1, c) gives [a, c, b].
     */
    fun moveDirection(id: String, delta: Int) {
        val before = _state.value.loaded?.directions ?: return
        val from = before.indexOfFirst { it.id == id }
        val to = from + delta
        // An unknown id, or a move past either end, does nothing.
        if (from < 0 || to < 0 || to >= before.size) return
        val reordered = before.toMutableList().apply { add(to, removeAt(from)) }
        _state.update { s -> s.copy(loaded = s.loaded?.copy(directions = reordered)) }
        viewModelScope.launch {
            // On success the server's list replaces the local one via takeDirections, which also
            // refreshes media types and thumbnails.
            runCatching { api.orderPoolDirections(reordered.map { it.id }) }
                .onSuccess { takeDirections(it) }
                .onFailure { e ->
                    // Roll back to the previous order when the server rejects the new one.
                    val why = e.userMessage().ifBlank { null }
                    // The error gets ": reason" only when the server's message is non-blank.
                    _state.update { s ->
                        s.copy(
                            loaded = s.loaded?.copy(directions = before),
                            error = "Порядок не сохранился" + why?.let { ": $it" }.orEmpty(),
                        )
                    }
                }
        }
    }

    /**
     * have is the count already in the slot: with 10 the upload is refused, with 9 it goes on.
     * uploadSlot is set in both cases so the UI can tie the state to the right field.
     */
    fun uploadMedia(picked: PickedFile, have: Int, slot: String) {
        if (_state.value.uploading) return
        if (have >= 10) {
            _state.update { it.copy(uploadSlot = slot, error = "Фото и видео — не больше 10") }
            return
        }
        // The request number and slot go with the upload, so the result names the slot that asked
        // for it.
        val request = ++uploadRequest
        _state.update { it.copy(uploading = true, uploadSlot = slot, error = null) }
        viewModelScope.launch {
            uploadMediaBody(picked, request, slot)
        }
    }

    /**
     * Only one upload at a time; a second pick while uploading is ignored, as in uploadMedia.
     */
    fun uploadPhoto(picked: PickedFile, slot: String) {
        if (_state.value.uploading) return
        val request = ++uploadRequest
        _state.update { it.copy(uploading = true, uploadSlot = slot, error = null) }
        viewModelScope.launch {
            val result = runCatching {
                // Shrinking runs on Dispatchers.Default to keep heavy work off the main thread.
                val file = withContext(Dispatchers.Default) { picked.shrunk() }
                // Both the picked file's type and the type the server reports must be a photo type.
                val sniffed = file.mime.substringBefore(';').trim().lowercase()
                if (sniffed !in PHOTO_MIMES) throw PhotoRefusal()

                val uploaded = api.uploadFile(file, "other")
                val reported = uploaded.mime?.substringBefore(';')?.trim()?.lowercase()
                // A server that reports no mime passes; a server that reports a non-photo type is
                // refused the same way as a bad local file.
                if (reported != null && reported !in PHOTO_MIMES) throw PhotoRefusal()
                // The thumbnail is made from the local shrunk file, so the uploaded photo needs no
                // download to be shown.
                uploaded.id to withContext(Dispatchers.Default) { file.thumbnailBitmap() }
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                val message = when (error) {
                    is PhotoRefusal -> "Для сайта подходит фото JPEG или PNG"
                    else -> error.userMessage()
                }
                _state.update { it.copy(uploading = false, error = message) }
                return@launch
            }

            val (id, thumb) = result
            // Marks the id as asked, so loadThumb won't fetch bytes for a picture that is already
            // here.
            thumbsAsked += id
            // uploaded is a one-shot result with its request number; thumbs or thumbsFailed is
            // updated depending on whether the thumbnail was made.
            _state.update {
                it.copy(
                    uploading = false,
                    uploaded = PoolUpload(request, id, slot),
                    thumbs = if (thumb != null) it.thumbs + (id to thumb) else it.thumbs,
                    thumbsFailed = if (thumb != null) it.thumbsFailed - id else it.thumbsFailed + id,
                )
            }
        }
    }

    /**
     * Clears only the upload with this number, so a newer upload's result is not lost.
     */
    fun uploadTaken(request: Int) {
        _state.update {
            if (it.uploaded?.request == request) it.copy(uploaded = null) else it
        }
    }

    /** Подгружает миниатюру по её fileId (каждую — не больше одного раза). */
    fun loadThumb(id: String) {
        // add returns false for an id already asked for, so each picture is fetched at most once
        // unless a failure frees it.
        if (!thumbsAsked.add(id)) return
        viewModelScope.launch {
            // Only the first part of the fileBytes result is used. Decoding runs on
            // Dispatchers.Default.
            runCatching {
                val bytes = api.fileBytes(id).first
                withContext(Dispatchers.Default) { decodeThumbnail(bytes, 360) }
            }.onSuccess { bmp ->
                _state.update { s -> if (bmp != null) s.copy(thumbs = s.thumbs + (id to bmp))
                else s.copy(thumbsFailed = s.thumbsFailed + id) }
            }.onFailure {
                // Картинка не подгрузилась: помечаем провалом и снимаем отметку,
                // чтобы её можно было запросить снова.
                thumbsAsked.remove(id)
                // After a network failure the id is marked failed but freed in thumbsAsked, so a
                // later loadThumb tries again.
                _state.update { s -> s.copy(thumbsFailed = s.thumbsFailed + id) }
            }
        }
    }

    /** Грузит текущие цены. Ошибка показывается, только если цен ещё нет. */
    fun loadPrices() {
        // No request counter here; a failure after prices have loaded keeps the old prices
        // silently, and a success clears any failure message.
        viewModelScope.launch {
            runCatching { api.poolPrices() }
                .onSuccess { r -> _state.update { it.copy(prices = r, pricesFailed = null) } }
                .onFailure { e ->
                    val why = userMessage(e).ifBlank { "Нет ответа" }
                    _state.update { if (it.prices == null) it.copy(pricesFailed = why) else it }
                }
        }
    }

    /** Сохраняет цены за год и кладёт ответ сервера в состояние. */
    fun savePrices(year: Int, label: String, body: PoolPricesRequest, onDone: () -> Unit) {
        // waitUpload is false, so prices can be saved during an upload; the server's response
        // replaces the prices in state without a reload.
        save("Цены на $label сохранены", onDone, waitUpload = false) {
            val r = api.savePoolPrices(year, body)
            _state.update { it.copy(prices = r) }
        }
    }

    /** Грузит список тренеров. Ошибка показывается, только если тренеров ещё нет. */
    fun loadCoaches() {
        // Same pattern as loadPrices; success goes through takeCoaches so the pending count and
        // photos update too.
        viewModelScope.launch {
            runCatching { api.poolCoaches() }
                .onSuccess { r -> takeCoaches(r) }
                .onFailure { e ->
                    val why = userMessage(e).ifBlank { "Нет ответа" }
                    _state.update { if (it.coaches == null) it.copy(coachesFailed = why) else it }
                }
        }
    }

    /** Принимает свежий список тренеров: число анкет на проверке — в настройки, фото — в миниатюры. */
    private fun takeCoaches(r: PoolCoachesResponse) {
        // The number of rows with a pending request goes into the snapshot's pendingProfiles only
        // when a snapshot exists.
        val waiting = r.items.count { it.pending != null }
        _state.update { st ->
            st.copy(
                loaded = st.loaded?.copy(pendingProfiles = waiting),
                coaches = r,
                coachesFailed = null,
            )
        }
        // Asks for the photo of the pending request and of the current profile; loadThumb skips
        // ids already asked for.
        r.items.forEach { row ->
            listOfNotNull(row.pending?.data?.photoAttachmentId, row.profile?.photoAttachmentId)
                .forEach(::loadThumb)
        }
    }

    /**
     * After saving, the coach list is fetched again inside the same save, so the success message
     * comes only after the list has refreshed.
     */
    fun saveCoach(userId: String, data: CoachProfileData, onDone: () -> Unit) =
        save("Анкета сохранена — она уже действующая", onDone) {
            api.savePoolCoach(userId, data); takeCoaches(api.poolCoaches())
        }

    /**
     * The message depends on what was sent and what came back. If a url was sent and the saved url
     * is non-null, the link was saved; if a url was sent but the saved url is null, the link
     * counts as removed; with no url sent, saved.enabled chooses between the two checkbox
     * messages.
     */
    fun saveCoachPersonal(userId: String, body: CoachPersonalRequest) =
        saveSaying({}, false) {
            val saved = api.savePoolCoachPersonal(userId, body).personal
            takeCoaches(api.poolCoaches())
            when {
                body.url != null && saved.url != null -> "Ссылка на запись сохранена"
                body.url != null -> "Ссылка убрана — кнопки на сайте нет"
                saved.enabled -> "Отмечено: ведёт персональные тренировки"
                else -> "Галка «персональные тренировки» снята"
            }
        }

    /**
     * A null data approves the request as submitted; a non-null data approves it with the admin's
     * changes, and the message says which.
     */
    fun approveCoach(requestId: String, data: CoachProfileData?, onDone: () -> Unit) =
        save(if (data != null) "Анкета одобрена с правками" else "Анкета одобрена", onDone) {
            api.approveCoachProfile(requestId, PoolCoachDecision(data)); takeCoaches(api.poolCoaches())
        }

    /**
     * waitUpload is false, so a request can be returned during an upload; the note goes to the
     * server with the rejection.
     */
    fun rejectCoach(requestId: String, note: String, onDone: () -> Unit) =
        save("Анкета возвращена тренеру", onDone, false) {
            api.rejectCoachProfile(requestId, note); takeCoaches(api.poolCoaches())
        }

    /**
     * Same pattern as loadPrices, for the list of closures.
     */
    fun loadClosures() {
        viewModelScope.launch {
            runCatching { api.poolClosures() }
                .onSuccess { r -> _state.update { it.copy(closures = r, closuresFailed = null) } }
                .onFailure { e ->
                    val why = userMessage(e).ifBlank { "Нет ответа" }
                    _state.update { s -> if (s.closures == null) s.copy(closuresFailed = why) else s }
                }
        }
    }

    /**
     * Each call takes a new number, even with null, so a null request also makes any pending
     * preview response be dropped.
     */
    fun preview(request: PoolClosureRequest?) {
        val n = ++previewRequest
        // A null request clears the preview fully and starts no call.
        if (request == null) {
            _state.update { it.copy(previewLoading = false, preview = null, previewError = null, previewTarget = null) }
            return
        }
        // The old preview stays visible while the new one loads; previewTarget is replaced only
        // when the new result arrives.
        _state.update { it.copy(previewLoading = true, previewError = null) }
        viewModelScope.launch {
            runCatching { api.previewPoolClosure(request) }
                .onSuccess { p ->
                    if (n == previewRequest) _state.update { it.copy(previewLoading = false, preview = p, previewError = null, previewTarget = request) }
                }
                .onFailure { e ->
                    if (n == previewRequest) {
                        val why = userMessage(e).ifBlank { "Не посчиталось — попробуйте ещё раз" }
                        _state.update {
                            it.copy(previewLoading = false, preview = null, previewTarget = null, previewError = why)
                        }
                    }
                }
        }
    }

    /**
     * Does not use saveSaying and does not wait for uploads. It keeps its own guard on saving and
     * its own messages.
     */
    fun closePool(request: PoolClosureRequest, onDone: () -> Unit) {
        if (_state.value.saving) return
        // Raising the preview counter drops any preview still in flight, so it can't come back
        // after the pool is closed.
        previewRequest++
        _state.update { it.copy(saving = true, preview = null, previewLoading = false, previewTarget = null, error = null) }
        viewModelScope.launch {
            runCatching { api.closePool(request) }
                .onSuccess { r ->
                    val told = if (request.notifyExisting) ", сообщение ушло родителям: ${r.notified}" else ""
                    // The count of notified parents is added only when notifyExisting was asked
                    // for.
                    _state.update { it.copy(saving = false, info = "Бассейн закрыт: отменено тренировок — ${r.sessionsCanceled}$told") }
                    onDone()
                    // The closure list is reloaded after onDone, so the new closure appears in it.
                    loadClosures()
                }
                .onFailure { e ->
                    val why = userMessage(e).ifBlank { "Не закрылось — попробуйте ещё раз" }
                    _state.update { it.copy(saving = false, error = why) }
                }
        }
    }

    /** Снять закрытие. Отменённые автоматически тренировки возвращаются по одной в «Тренировках» — вручную. */
    fun reopenPool(closureId: String) {
        // Same saving guard as closePool; the error is cleared only by the next closePool or save.
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            runCatching { api.reopenPool(closureId) }
                .onSuccess {
                    // The sessions are not restored here; the message tells the admin to bring
                    // them back one by one.
                    _state.update { it.copy(saving = false, info = "Закрытие снято. Отменённые тренировки возвращают по одной в «Тренировках»") }
                    loadClosures()
                }
                .onFailure { e ->
                    val why = userMessage(e).ifBlank { "Не получилось — попробуйте ещё раз" }
                    _state.update { it.copy(saving = false, error = why) }
                }
        }
    }

    // ── Блог: статьи и рубрики ──

    fun loadArticles() {
        // Same pattern as loadPrices; success goes through takeArticles so cover thumbnails load
        // too.
        viewModelScope.launch {
            runCatching { api.poolArticles() }
                .onSuccess { r -> takeArticles(r) }
                .onFailure { e ->
                    val msg = e.userMessage().ifBlank { "Нет ответа" }
                    _state.update { s -> if (s.articles == null) s.copy(articlesFailed = msg) else s }
                }
        }
    }

    /**
     * Does nothing if the article is already shown or already requested without a failure;
     * otherwise, for example after articleFailed was set, it asks again.
     */
    fun ensureArticle(id: String) {
        val s = _state.value
        if (s.article?.id == id) return
        if (articleWanted == id && s.articleFailed == null) return
        openArticle(id)
    }

    /**
     * Covers that are missing or video get no thumbnail request.
     */
    private fun takeArticles(r: PoolArticlesResponse) {
        _state.update { s -> s.copy(articles = r, articlesFailed = null) }
        r.items
            .mapNotNull { it.cover }
            .filterNot { it.isVideo() }
            .forEach { loadThumb(it.id) }
    }

    /** Загружает полную статью по id. Ответы на устаревшие запросы (когда уже открыта другая статья)
     *  отбрасываются. */
    fun openArticle(id: String) {
        // Clearing article and articleFailed makes the screen show loading; only the newest
        // request's response or failure is applied.
        val request = ++articleRequest
        articleWanted = id
        _state.update { it.copy(article = null, articleFailed = null) }
        viewModelScope.launch {
            runCatching { api.poolArticle(id) }
                .onSuccess { full ->
                    if (request == articleRequest) _state.update { it.copy(article = full, articleFailed = null) }
                }
                .onFailure { e ->
                    if (request == articleRequest) _state.update {
                        it.copy(articleFailed = e.userMessage().ifBlank { "Нет ответа" })
                    }
                }
        }
    }

    /** Сохраняет черновик/публикацию: новую статью, если id нет, иначе существующую. */
    fun saveArticle(id: String?, body: PoolArticleRequest) {
        // An edit always says "saved"; a new article says "added" when published and "added as
        // draft" otherwise.
        val done = when {
            id != null -> "Статья сохранена"
            body.published -> "Статья добавлена"
            else -> "Статья добавлена черновиком"
        }
        save(done, onDone = {}) { saveArticleCall(id, body) }
    }

    /** Сохранить статью: add при id == null, save иначе; id берётся из ответа сервера. */
    private suspend fun saveArticleCall(id: String?, body: PoolArticleRequest) {
        // The id of the saved article comes from the response, which matters after an add.
        val r = if (id == null) api.addPoolArticle(body) else api.savePoolArticle(id, body)
        // Raising the counter drops any openArticle still in flight, so it can't replace the
        // article just saved.
        articleRequest++
        articleWanted = r.article.id
        // articleDone is set only for a new article, to pass its server id; an edit keeps whatever
        // result was already pending.
        _state.update {
            it.copy(
                article = r.article,
                articleDone = if (id == null) PoolArticleDone(++articleDoneRequest, null, r.article.id) else it.articleDone,
                error = null,
            )
        }
        // The list reload runs on its own, so the save counts as done before the list has
        // refreshed.
        loadArticles()
    }

    /**
     * The article is removed from the local list and closed right away, then the list is reloaded
     * from the server.
     */
    fun deleteArticle(id: String) {
        save("Статья удалена", onDone = {}, waitUpload = false) {
            api.deletePoolArticle(id)
            _state.update { st ->
                st.copy(
                    articles = st.articles?.let { a -> a.copy(items = a.items.filterNot { it.id == id }) },
                    article = null,
                    articleDone = PoolArticleDone(++articleDoneRequest, id, null),
                )
            }
            loadArticles()
        }
    }

    /** Сбрасывает результат операции со статьёй, если в состоянии всё ещё он же. */
    fun articleDoneTaken(done: PoolArticleDone) {
        // Clears only if the state still holds this exact result, as in directionDoneTaken.
        _state.update { st -> if (st.articleDone == done) st.copy(articleDone = null) else st }
    }

    /** Сдвигает статью на [delta] позиций среди видимых ([among] или всех) и
     *  сохраняет новый порядок; при ошибке возвращает прежний список. */
    fun moveArticle(id: String, delta: Int, among: List<String>?) {
        // The step is counted among the visible ids, then applied to the full list by the target's
        // position. Example: items [a, b, c, d], among [a, c, d], move c by -1: toId is a, fi 2,
        // ti 0, giving [c, a, b, d].
        val s = _state.value
        val cur = s.articles ?: return
        val scope = (among ?: cur.items.map { it.id })
        val from = scope.indexOf(id)
        val to = from + delta
        val toId = scope.getOrNull(to)
        // An id not in the list, or a step past either end of it, does nothing.
        if (from < 0 || toId == null) return
        val fi = cur.items.indexOfFirst { it.id == id }
        val ti = cur.items.indexOfFirst { it.id == toId }
        if (fi < 0 || ti < 0) return
        // Moving down works the same way: a by +1 in the example above gives toId c, fi 0, ti 2;
        // removeAt(0) then add(2, a) gives [b, c, a, d], with a just after c.
        val items = cur.items.toMutableList().apply { add(ti, removeAt(fi)) }
        val next = cur.copy(items = items)
        _state.update { it.copy(articles = next) }
        viewModelScope.launch {
            // On success the server's list replaces the local one; on failure the list before the
            // move comes back with an error.
            runCatching { api.orderPoolArticles(next.items.map { it.id }) }
                .onSuccess { r -> takeArticles(r) }
                .onFailure { e ->
                    val why = userMessage(e)
                    _state.update { it.copy(articles = cur, error = "Порядок не сохранился" + if (why.isBlank()) "" else ": $why") }
                }
        }
    }

    /**
     * Asks with all = true; same pattern as loadPrices otherwise.
     */
    fun loadRubrics() { viewModelScope.launch {
        runCatching { api.blogRubrics(all = true) }
            .onSuccess { r -> _state.update { it.copy(rubrics = r, rubricsFailed = null) } }
            .onFailure { e -> val w = userMessage(e).ifBlank { "Нет ответа" }; _state.update { if (it.rubrics == null) it.copy(rubricsFailed = w) else it } }
    } }

    /**
     * Waits for the fresh rubric list, then starts an article reload that runs on its own.
     */
    private suspend fun rubricsChanged() {
        val r = api.blogRubrics(all = true)
        _state.update { it.copy(rubrics = r, rubricsFailed = null) }
        loadArticles()
    }

    /** «Новая рубрика». После добавления перечитывает рубрики и список статей. */
    fun addRubric(title: String, onDone: () -> Unit) {
        // The title is trimmed before sending. When the response has restored set, the message
        // says the rubric came back with its articles.
        saveSaying(onDone, false) {
            val r = api.addBlogRubric(title.trim())
            rubricsChanged()
            if (r.restored) "Рубрика «${r.rubric.title}» вернулась вместе со своими статьями" else "Рубрика «${r.rubric.title}» добавлена"
        }
    }

    /**
     * The new name in the message comes from the server's response, not from the text typed.
     */
    fun renameRubric(id: String, title: String, onDone: () -> Unit) = saveSaying(onDone, false) {
        val r = api.renameBlogRubric(id, title.trim())
        rubricsChanged()
        "Рубрика теперь называется «${r.rubric.title}»"
    }

    /**
     * No onDone and no upload wait; the message says the rubric went back to the end of the list.
     */
    fun restoreRubric(id: String) = saveSaying({}, false) {
        val r = api.restoreBlogRubric(id)
        rubricsChanged()
        "Рубрика «${r.rubric.title}» вернулась — в конце списка"
    }

    /**
     * The message uses the title passed in; deactivated picks between "removed from the list, N
     * articles stay" and "deleted".
     */
    fun removeRubric(id: String, title: String, onDone: () -> Unit) = saveSaying(onDone, false) {
        val r = api.deleteBlogRubric(id)
        rubricsChanged()
        if (r.deactivated) "Рубрика «$title» убрана из списка. Статьи в ней остались: ${r.articles}"
        else "Рубрика «$title» удалена"
    }

    /**
     * Двигает рубрику среди активных на `delta` позиций и тут же
     * сохраняет новый порядок. Список двигаем по активным рубрикам,
     * а неактивные идут хвостом.
     */
    fun moveRubric(id: String, delta: Int) {
        // Example: active [x, y, z] and inactive [w]; moving z by -1 gives [x, z, y] + [w]. An
        // unknown id, or a move past either end of the active list, does nothing.
        val current = _state.value.rubrics ?: return
        val active = current.items.filter { it.active }
        val from = active.indexOfFirst { it.id == id }
        val to = from + delta
        if (from < 0 || to !in active.indices) return
        val moved = active.toMutableList().apply { add(to, removeAt(from)) }
        val reordered = current.copy(items = moved + current.items.filterNot { it.active })
        // Показываем новый порядок сразу, не дожидаясь ответа сервера.
        _state.update { it.copy(rubrics = reordered) }
        viewModelScope.launch {
            // The id list sent includes the inactive rubrics at the tail.
            runCatching { api.orderBlogRubrics(reordered.items.map { it.id }) }
                .onSuccess {
                    // Берём порядок из ответа сервера, неактивные — хвостом.
                    _state.update { s -> s.copy(rubrics = it.copy(items = it.items + reordered.items.filterNot { r -> r.active })) }
                    // Articles are reloaded after a successful reorder, as after other rubric
                    // changes.
                    loadArticles()
                }
                .onFailure { e ->
                    // Откатываем к прежнему порядку и показываем ошибку.
                    val why = e.userMessage().takeIf(String::isNotBlank)?.let { ": $it" } ?: ""
                    // The rubric list before the move comes back; the reason is added only if the
                    // server's message is non-blank.
                    _state.update { s -> s.copy(rubrics = current, error = "Порядок не сохранился$why") }
                }
        }
    }
}
