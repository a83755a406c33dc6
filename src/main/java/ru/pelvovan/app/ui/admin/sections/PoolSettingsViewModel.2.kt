/*
 * Holds the admin screen state for pool settings in one StateFlow, loads it from the API and maps
 * the response into admin models, keeping separate editable drafts beside the displayed values.
 * Timeline edits change only the drafts. Each save method sends a form supplied by the caller
 * through the shared save helper, which toggles busy, records a notice or saveError and usually
 * starts a full reload. Direction saves work differently: they patch the loaded response in place,
 * merge media mime types, request thumbnails and emit a numbered signal the UI can use to scroll
 * to the saved card.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PoolChecklistForm
import ru.pelvovan.app.data.remote.PoolDirection
import ru.pelvovan.app.data.remote.PoolDirectionRequest
import ru.pelvovan.app.data.remote.PoolDirectionsResponse
import ru.pelvovan.app.data.remote.PoolRulesForm
import ru.pelvovan.app.data.remote.PoolSettingsResponse
import ru.pelvovan.app.data.remote.PoolTimelineForm
import ru.pelvovan.app.data.remote.addPoolDirection
import ru.pelvovan.app.data.remote.editPoolDirection
import ru.pelvovan.app.data.remote.savePoolChecklist
import ru.pelvovan.app.data.remote.savePoolRules
import ru.pelvovan.app.data.remote.savePoolTimeline
import ru.pelvovan.app.data.remote.savePoolWater

data class PoolMilestoneAdmin(
    val id: String,
    val title: String,
    val detail: String? = null,
    val target: String? = null,
    val done: Boolean = false
)

/** Строка-информация в обзоре: text — готовая строка, value — значение из АПИ */
data class PoolInfoAdmin(
    val label: String,
    val text: String? = null,
    val value: String? = null
)

data class PoolChecklistItemAdmin(
    val id: String,
    val label: String,
    val hint: String? = null
)

/** Сигнал «направление сохранено»: seq растёт с каждым сохранением */
data class PoolDirectionDone(
    val seq: Int,
    /** id сохранённого направления, null если только что добавили */
    val id: String?,
    /** id карточки, которую надо показать */
    val scrollTarget: String?
)

data class ChecklistKitAdmin(
    val title: String,
    val items: List<PoolChecklistItemAdmin>
)

data class TheoryAdmin(
    val content: String,
    /** Поведенческий ориентир */
    val rule: String,
    val watchItems: List<String>
)

/** Блоки админ‑таба: инфо-блоки и теория */
data class PoolSettingsSection(
    val infoBlocks: List<PoolInfoAdmin>,
    val theory: TheoryAdmin?
)

/**
 * loaded keeps the raw response, while the *Draft fields are the copies the forms edit;
 * milestones, checklist and beginnerRules are built separately from the drafts.
 */
data class PoolSettingsState(
    val loading: Boolean = true,
    val error: String? = null,
    val saveError: String? = null,
    val milestones: List<PoolMilestoneAdmin> = emptyList(),
    val infoBlocks: List<PoolInfoAdmin> = emptyList(),
    val theory: TheoryAdmin? = null,
    val checklist: List<ChecklistKitAdmin> = emptyList(),
    val beginnerChecklist: ChecklistKitAdmin? = null,
    val beginnerRules: List<String> = emptyList(),
    val notice: String? = null,
    val busy: Boolean = false,
    val loaded: PoolSettingsResponse? = null,
    /** Превью по id первого фото направления, когда у направления есть фото */
    val directionThumbs: Map<String, SectionMediaPreview> = emptyMap(),
    val directionMediaMeta: PoolDirectionMediaMeta = PoolDirectionMediaMeta(),
    /** mime медиа направлений по их id */
    val media: Map<String, String> = emptyMap(),
    /** Поднимается на каждое сохранение направления */
    val directionDone: PoolDirectionDone? = null,
    // Форма таймлайна
    val milestonesDraft: List<PoolMilestoneAdmin> = emptyList(),
    val connector: String = "",
    val pathTitle: String = "",
    // Чек-лист «Что взять с собой»
    val checklistDraft: List<ChecklistKitAdmin> = emptyList(),
    val beginnerChecklistDraft: ChecklistKitAdmin? = null,
    // Правила для новичка (берег)
    val beginnerRulesDraft: List<String> = emptyList()
)

/**
 * A blank detail or target becomes null, so "  " and null both arrive as null; id, title and done
 * are copied unchanged.
 */
private fun PoolTimelineMilestone.toAdmin() = PoolMilestoneAdmin(
    id = id,
    title = title,
    detail = detail?.takeIf { it.isNotBlank() },
    target = target?.takeIf { it.isNotBlank() },
    done = done
)

/**
 * Each item keeps its id and label; a blank hint is turned into null the same way as milestone
 * detail.
 */
private fun PoolChecklistKit.toAdmin() = ChecklistKitAdmin(
    title = title,
    items = items.map {
        PoolChecklistItemAdmin(id = it.id, label = it.label, hint = it.hint?.takeIf(String::isNotBlank))
    }
)

class PoolSettingsViewModel : ViewModel() {

    private val api: ApiService = ApiClient.api
    private val _state = MutableStateFlow(PoolSettingsState())
    val state = _state.asStateFlow()

    // Source of PoolDirectionDone.seq. StateFlow drops a value equal to the current one, so the
    // growing seq lets two saves of the same direction both emit.
    private var directionDoneRequest = 0

    // Loading starts on creation, which is why the default state has loading set to true.
    init {
        load()
    }

    fun load() {
        // Both error fields are cleared before the request starts; previously loaded content stays
        // visible until the response replaces it.
        _state.update { it.copy(loading = true, error = null, saveError = null) }
        // On failure only loading and error change, so earlier data, drafts and notice survive. On
        // success the direct assignment also drops any draft edits made while the request was
        // running.
        viewModelScope.launch {
            // On success the whole state is rebuilt from defaults, so busy, directionThumbs and
            // directionDone reset; notice is kept and media is refilled from the loaded directions.
            // Every draft is overwritten with server values.
            runCatching { getPoolData(api) }.fold(
                onSuccess = { data ->
                    val ts = data.timeline
                    _state.value = PoolSettingsState(
                        loading = false,
                        loaded = data,
                        notice = _state.value.notice,
                        media = data.directions.orEmpty().flatMap { d -> d.media }
                            .associate { m -> m.id to m.mime },
                        milestonesDraft = ts?.milestones.orEmpty().map { it.toAdmin() },
                        connector = ts?.connector.orEmpty(),
                        pathTitle = ts?.pathTitle.orEmpty(),
                        infoBlocks = data.timelinePathInfo.orEmpty().map {
                            // Each path info row is copied field by field; the text and value
                            // fields pass through even when they are null.
                            PoolInfoAdmin(label = it.label, text = it.text, value = it.value)
                        },
                        theory = data.beginnerRulesTheory?.let { t ->
                            TheoryAdmin(
                                content = t.content.orEmpty(),
                                rule = t.rule.orEmpty(),
                                watchItems = t.watchItems.orEmpty()
                            )
                        },
                        checklist = data.beginnerChecklistKits.orEmpty().map { it.toAdmin() },
                        beginnerChecklist = data.beginnerChecklist?.toAdmin(),
                        beginnerRules = data.beginnerRules.orEmpty(),
                        checklistDraft = data.beginnerChecklistKits.orEmpty().map { it.toAdmin() },
                        beginnerChecklistDraft = data.beginnerChecklist?.toAdmin(),
                        beginnerRulesDraft = data.beginnerRules.orEmpty()
                    )
                    directionThumbs(data.directions.orEmpty())
                },
                onFailure = {
                    _state.update { st -> st.copy(loading = false, error = "Не удалось загрузить бассейн") }
                }
            )
        }
    }

    // busy lets a caller skip the busy flag. onDone runs only after block succeeds, and only after
    // the notice has been stored.
    private fun save(notice: String, onDone: () -> Unit, busy: Boolean = true, block: suspend () -> Unit) {
        _state.update { it.copy(busy = busy, saveError = null) }
        viewModelScope.launch {
            // Only exceptions thrown by block are caught here. A load() called inside block runs
            // in its own coroutine, so a failed reload sets error rather than saveError.
            runCatching { block() }.fold(
                onSuccess = {
                    _state.update { st -> st.copy(busy = false, notice = notice) }
                    onDone()
                },
                onFailure = { e -> _state.update { it.copy(busy = false, saveError = errorMessage(e)) } }
            )
        }
    }

    fun dismissNotice() = _state.update { it.copy(notice = null) }

    fun setConnector(value: String) {
        // Input longer than MAX_TITLE is cut to its first MAX_TITLE characters; shorter input is
        // stored as typed.
        _state.update { it.copy(connector = value.take(MAX_TITLE)) }
    }

    fun setPathTitle(value: String) {
        _state.update { it.copy(pathTitle = value.take(MAX_TITLE)) }
    }

    fun addMilestone() {
        _state.update {
            // At the limit the same state object is returned, so nothing is added.
            if (it.milestonesDraft.size >= MAX_MILESTONES) return@update it
            // The new row gets an id of "check" followed by the millisecond clock and an empty
            // title for the user to fill in.
            it.copy(
                milestonesDraft = it.milestonesDraft +
                    PoolMilestoneAdmin(id = "check${System.currentTimeMillis()}", title = "")
            )
        }
    }

    fun removeMilestone(index: Int) {
        _state.update {
            // Drops only the row at index. For example, index 1 of [a, b, c] gives [a, c]; an
            // index outside the list leaves it unchanged.
            it.copy(milestonesDraft = it.milestonesDraft.mapIndexedNotNull { i, m -> m.takeIf { i != index } })
        }
    }

    // patch is applied to the row at index and the other rows are kept as they are. An
    // out-of-range index changes nothing.
    fun patchMilestone(index: Int, patch: PoolMilestoneAdmin.() -> PoolMilestoneAdmin) {
        _state.update {
            it.copy(
                milestonesDraft = it.milestonesDraft.mapIndexed { i, m ->
                    if (i == index) m.patch() else m
                }
            )
        }
    }

    fun saveTimeline(form: PoolTimelineForm, onDone: () -> Unit) {
        save("«Как проходят тренировки» сохранено", onDone) {
            savePoolTimeline(api, form)
            // load() launches its own coroutine and returns at once, so the notice is set before
            // the reload lands, and the rebuilt state then keeps it.
            load()
        }
    }

    // Same flow as saveTimeline: post the form, then reload everything, drafts included.
    fun saveChecklist(value: PoolChecklistForm, onDone: () -> Unit) {
        save("«Что взять с собой» сохранено", onDone) {
            savePoolChecklist(api, value)
            load()
        }
    }

    // Same flow as saveTimeline, applied to the beginner rules form.
    fun saveRules(value: PoolRulesForm, onDone: () -> Unit) {
        save("Правила сохранены", onDone) {
            savePoolRules(api, value)
            load()
        }
    }

    // tempC is sent as given. There is no reload and no onDone callback.
    fun saveWater(tempC: String) {
        save("Температура воды сохранена", {}) {
            val r = savePoolWater(api, tempC)
            // Only the water field of the loaded response is replaced. If nothing has been loaded
            // yet, loaded stays null.
            _state.update {
                it.copy(loaded = it.loaded?.copy(water = r.water))
            }
        }
    }

    private val _directionSaving = MutableStateFlow(false)
    val directionSaving = _directionSaving.asStateFlow()

    /** Подставить направления из ответа АПИ и запомнить mime их медиа */
    private fun takeDirections(r: PoolDirectionsResponse) {
        // In Map plus the right side wins, so mime types from the response overwrite entries with
        // the same id. Entries for directions that are no longer present stay in the map.
        _state.update {
            it.copy(
                loaded = it.loaded?.copy(directions = r.directions),
                media = it.media + r.directions.flatMap { d -> d.media }
                    .associate { media -> media.id to media.mime }
            )
        }
        // Thumbnails are requested for the whole returned list, not just for the direction that
        // changed.
        directionThumbs(r.directions)
    }

    // Превью грузится, только если первое медиа направления — не видео
    private fun directionThumbs(directions: List<PoolDirection>) {
        // Only the first media item is checked. A direction whose first item is a video gets no
        // thumbnail even if later items are photos, and a direction with no media is skipped.
        directions.mapNotNull { d -> d.media.firstOrNull()?.takeIf { m -> !m.isVideo() }?.id }
            .forEach(::loadThumb)
    }

    // A null id means the direction is added; any other id edits that direction. The notice text
    // depends on which case applies.
    fun saveDirection(id: String?, body: PoolDirectionRequest) {
        save(
            if (id == null) "Направление добавлено" else "Направление сохранено",
            {}
        ) {
            // This snapshot must be taken before takeDirections replaces the list, because it is
            // the only way to tell which id is new.
            val before = _state.value.loaded?.directions.orEmpty().map { it.id }.toSet()
            val r = if (id == null) addPoolDirection(api, body) else editPoolDirection(api, id, body)
            takeDirections(r)
            // When adding, the target is the new direction with the highest sort. For example,
            // before {a, b} and response {a, b, c} give c. If no id is new, the target is null.
            val targetId = id ?: r.directions
                .filterNot { old -> old.id in before }.maxByOrNull { d -> d.sort }?.id
            // The signal carries a null id after an add, while scrollTarget still points to the
            // card that was found.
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
}
