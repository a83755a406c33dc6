package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PoolInfoForm
import ru.pelvovan.app.data.remote.poolSettings
import ru.pelvovan.app.data.remote.savePoolInfo
import ru.pelvovan.app.data.remote.userMessage

/**
 * «Настройки бассейна»: загружает снимок всех настроек и сохраняет их разделы.
 */
class PoolSettingsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(PoolSettingsState())
    val state: StateFlow<PoolSettingsState> = _state.asStateFlow()

    /** Уже запрошенные превью. */
    private val thumbsAsked = mutableSetOf<String>()

    /** Загружает все настройки; ответ на устаревший запрос не применяется. */
    fun load() {
        // Each call bumps the counter and keeps its own copy, so a response is applied only if no
        // newer load has started; an older reply that finishes late is dropped.
        loadRequest++
        val req = loadRequest
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            runCatching { poolSettings(api) }
                .onSuccess { settings ->
                    if (req != loadRequest) return@onSuccess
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
                    directionThumbs(settings.directions)
                }
                .onFailure { e ->
                    if (req != loadRequest) return@onFailure
                    val msg = e.userMessage()
                    // With no snapshot yet, the failure becomes a load error, and a blank message
                    // shows as "Нет ответа". Otherwise the old snapshot stays and only a notice
                    // appears, with none when the message is blank.
                    _state.update { cur ->
                        if (cur.loaded == null) cur.copy(loading = false, loadError = msg.ifBlank { "Нет ответа" })
                        else cur.copy(loading = false, info = msg.takeIf { it.isNotBlank() }?.let { "Не обновилось: $it" })
                    }
                }
        }
    }

    fun clearMessage() = _state.update { it.copy(info = null) }

    fun clearError() = _state.update { it.copy(error = null) }

    fun openPage(page: SettingsPage) = _state.update { it.copy(opened = page) }

    fun pageOpened() = _state.update { it.copy(opened = null) }

    /** Счётчики запросов: ответ на устаревший запрос отбрасывается. */
    private var loadRequest = 0
    private var directionDoneRequest = 0
    private var uploadRequest = 0
    private var previewRequest = 0
    private var articleRequest = 0
    private var articleDoneRequest = 0
    private var articleWanted: String? = null

    private fun save(done: String, onDone: () -> Unit, waitUpload: Boolean = true, call: suspend () -> Unit) =
        saveSaying(onDone, waitUpload) { call(); done }

    private fun saveSaying(onDone: () -> Unit, waitUpload: Boolean = true, call: suspend () -> String) {
        // A save while another is running is ignored without any message.
        if (_state.value.saving) return
        if (waitUpload && _state.value.uploading) {
            _state.update { it.copy(error = "Дождитесь, пока загрузится файл, — потом сохраните") }
            return
        }
        _state.update { it.copy(saving = true, saved = null, error = null) }
        viewModelScope.launch {
            runCatching { call() }
                .onSuccess { said ->
                    _state.update { it.copy(saving = false, info = said) }
                    // onDone runs only on success, after saving is cleared.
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
        save("«О бассейне» сохранено", onDone) { savePoolInfo(api, form); load() }

}
