package ru.pelvovan.app.ui.admin.sections

import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PoolPricesRequest
import ru.pelvovan.app.data.remote.poolCoaches
import ru.pelvovan.app.data.remote.poolPrices
import ru.pelvovan.app.data.remote.savePoolPrices
import ru.pelvovan.app.data.remote.userMessage

class PoolSettingsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(PoolSettingsState())
    val state: StateFlow<PoolSettingsState> = _state.asStateFlow()

    // id миниатюр, которые уже запрошены
    private val thumbsAsked = mutableSetOf<String>()

    /** Подгружает миниатюру по её fileId (каждую — не больше одного раза). */
    fun loadThumb(id: String) {
        // add() returns false for an id already asked, so repeat calls launch nothing while a load
        // is running or after it succeeded.
        if (!thumbsAsked.add(id)) return
        viewModelScope.launch {
            runCatching {
                val bytes = api.fileBytes(id).first
                // A null result means the bytes did not decode; the id then counts as failed but
                // stays in thumbsAsked, so it is never requested again.
                withContext(Dispatchers.Default) { thumbBitmap(bytes)?.asImageBitmap() }
            }.onSuccess { bmp ->
                _state.update { s -> if (bmp != null) s.copy(thumbs = s.thumbs + (id to bmp))
                else s.copy(thumbsFailed = s.thumbsFailed + id) }
            }.onFailure {
                // Картинка не подгрузилась: помечаем провалом и снимаем отметку,
                // чтобы её можно было запросить снова.
                thumbsAsked.remove(id)
                _state.update { s -> s.copy(thumbsFailed = s.thumbsFailed + id) }
            }
        }
    }

    /** Грузит текущие цены. Ошибка показывается, только если цен ещё нет. */
    fun loadPrices() {
        viewModelScope.launch {
            runCatching { poolPrices(api) }
                .onSuccess { r -> _state.update { it.copy(prices = r, pricesError = null) } }
                .onFailure { e ->
                    val why = userMessage(e).ifBlank { "Нет ответа" }
                    // A failed refresh keeps earlier prices on screen and sets no error; the error
                    // only replaces an empty state.
                    _state.update { if (it.prices == null) it.copy(pricesError = why) else it }
                }
        }
    }

    /** Сохраняет цены за год и кладёт ответ сервера в состояние. */
    fun savePrices(year: Int, label: String, body: PoolPricesRequest, onDone: () -> Unit) {
        save("Цены на $label сохранены", onDone, waitUpload = false) {
            val r = savePoolPrices(api, year, body)
            // The server's reply, not the sent body, becomes the shown prices.
            _state.update { it.copy(prices = r) }
        }
    }

    /** Грузит список тренеров. Ошибка показывается, только если тренеров ещё нет. */
    fun loadCoaches() {
        viewModelScope.launch {
            runCatching { poolCoaches(api) }
                .onSuccess { r -> takeCoaches(r) }
                .onFailure { e ->
                    val why = userMessage(e).ifBlank { "Нет ответа" }
                    // As with prices, loaded coaches survive a failed reload without an error.
                    _state.update { if (it.coaches == null) it.copy(coachesError = why) else it }
                }
        }
    }

}
