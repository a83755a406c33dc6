package ru.pelvovan.app.ui.common

import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SessionStore

/**
 * Сайтовые анонсы и их эффекты. Грузит `public/pool`, фильтрует закрытые
 * (по версиям, сохранённым в [ru.pelvovan.app.data.remote.SessionStore]), хранит
 * картинки баннеров и эффект для показа.
 */
class SiteNoticeViewModel(
    private val api: ApiService,
    private val session: SessionStore,
) : ViewModel() {

    private val _notices = MutableStateFlow<List<SiteNotice>>(emptyList())
    val notices: StateFlow<List<SiteNotice>> = _notices.asStateFlow()

    private val _images = MutableStateFlow<Map<String, ImageBitmap>>(emptyMap())
    val images: StateFlow<Map<String, ImageBitmap>> = _images.asStateFlow()

    /** Список эффектов анонса и длительность показа в миллисекундах (или null). */
    private val _effect = MutableStateFlow<Pair<List<String>, Long>?>(null)
    val effect: StateFlow<Pair<List<String>, Long>?> = _effect.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // Any network or parse failure leaves the current notices, images and effect
            // unchanged.
            val got = runCatching { api.client.get("public/pool").body<PublicPoolNotice>() }
                .getOrNull() ?: return@launch

            // Предпочитаем массив `announcements`; если его нет — оборачиваем
            // единичное `announcement` в список из одного.
            val all = got.announcements ?: listOfNotNull(got.announcement)

            val closed = runCatching { session.closedNotices() }.getOrDefault(emptySet())
            // A blank version is dropped because closing a notice matches it by version.
            val shown = all.filter { it.text.isNotBlank() && it.version.isNotBlank() && it.version !in closed }
            _notices.value = shown

            // Загружаем ещё не загруженные картинки баннеров.
            shown.forEach { n ->
                val url = n.image?.url ?: return@forEach
                // Images are cached by URL; a failed load stores nothing, so the next load retries
                // it.
                if (!_images.value.containsKey(url)) {
                    api.noticeImage(url)?.let { bmp ->
                        _images.value = _images.value + (url to bmp)
                    }
                }
            }

            // Берём первый видимый анонс с эффектом. Однократные эффекты, уже
            // отмеченные как показанные, пропускаем.
            val seen = runCatching { session.shownNoticeEffects() }.getOrDefault(emptySet())
            val fx = shown.firstOrNull {
                it.effectList.isNotEmpty() && it.id.isNotBlank() &&
                    (it.effectMode != "once" || it.id !in seen)
            }
            // Only set when no effect is playing, so a reload never replaces a running one; a
            // "once" effect skipped here is not marked and can still show later.
            if (fx != null && _effect.value == null) {
                if (fx.effectMode == "once") runCatching { session.markNoticeEffect(fx.id) }
                // Seconds to milliseconds, e.g. 3 becomes 3000.
                _effect.value = fx.effectList to fx.effectSeconds * 1000L
            }
        }
    }

    /** Закрыть (крестик): убираем баннер и помечаем версию закрытой. */
    fun close(n: SiteNotice) {
        // Removes every notice that shares this version, not only the one passed.
        _notices.value = _notices.value.filterNot { it.version == n.version }
        viewModelScope.launch { runCatching { session.closeNotice(n.version) } }
    }

    /** Эффект отыгран — сбрасываем. */
    fun effectDone() { _effect.value = null }
}
