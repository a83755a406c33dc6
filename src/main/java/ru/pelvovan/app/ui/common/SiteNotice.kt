/*
 * Decodes public pool announcements, loads their images, and draws each one as a Compose card with
 * an optional celebration overlay. SiteNoticeBanner gets a view model built from the pool's api
 * and session and collects its notices, images and effect. It starts a load on first composition
 * and hands the same load to RefreshOnReturn. It draws one SiteNoticeCard per notice, finding the
 * bitmap by the notice's image url. noticeImage accepts only media paths with a 36-character id,
 * and hex turns colour variables into opaque colours for the card.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.RefreshOnReturn
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.decodeThumbnail
import ru.pelvovan.app.openUrl

/**
 * Every field has a default, so a notice with missing keys still decodes. In effectList, effects
 * ["a","b"] wins over effect, while effects [] with effect "x" gives ["x"]; either way only names
 * found in CELEBRATION_EFFECTS remain.
 */
@Serializable
data class SiteNotice(
    val id: String = "",
    val title: String = "",
    val text: String = "",
    val link: SiteNoticeLink? = null,
    val color: SiteNoticeColor? = null,
    val version: String = "",
    val image: SiteNoticeImage? = null,
    val effect: String = "none",
    val effects: List<String> = emptyList(),
    @SerialName("effect_mode") val effectMode: String = "once",
    @SerialName("effect_seconds") val effectSeconds: Int = 3,
) {
    /** Список effects, а если он пуст — одиночный effect; только известные эффекты. */
    val effectList: List<String>
        get() = (if (effects.isEmpty()) listOf(effect) else effects)
            .filter { it in CELEBRATION_EFFECTS }
}

/** Ссылка-кнопка анонса. */
@Serializable
data class SiteNoticeLink(val url: String = "", val label: String = "")

/** Цвета анонса: CSS-переменные `--nt-*` со значениями `#RRGGBB`. */
@Serializable
data class SiteNoticeColor(val vars: Map<String, String> = emptyMap())

/** Картинка анонса (app-relative адрес медиа). */
@Serializable
data class SiteNoticeImage(val url: String? = null)

/** Ответ `public/pool`: список анонсов или, у старых версий сервера, один анонс. */
@Serializable
data class PublicPoolNotice(
    val announcements: List<SiteNotice>? = null,
    val announcement: SiteNotice? = null,
)

/** Длинная сторона уведомительной картинки для декода, px. */
private const val NOTICE_IMAGE_PX = 900

/** Адрес сайта для app-relative ссылок уведомлений. */
private const val SITE_ORIGIN = "https://demo.pool.example"

/** UUID медиа из app-relative URL вида `/api/v1/public/pool/media/<uuid>`, иначе null. */
private fun imageId(url: String?): String? =
    Regex("^/api/v1/public/pool/media/([0-9a-fA-F-]{36})$").find(url ?: "")?.groupValues?.get(1)

/**
 * Загрузка и декод картинки уведомления (по app-relative URL).
 * Уменьшение на фоновом диспетчере; при любой ошибке — null.
 */
suspend fun ApiService.noticeImage(url: String?): ImageBitmap? {
    // The pattern is anchored at both ends, so a null url, an absolute url with a host, or an id
    // that is not 36 hex-or-dash characters returns null before any request is made.
    val id = imageId(url) ?: return null
    // Request, body read and decode share one runCatching, so an error at any of these steps
    // yields null.
    return runCatching {
        // Only the extracted id is sent, not the url string that was given.
        val res = client.get("public/pool/media/$id")
        val bytes = res.body<ByteArray>()
        // Decoding runs on Dispatchers.Default so the CPU work leaves the caller's dispatcher,
        // with NOTICE_IMAGE_PX as the size limit.
        withContext(Dispatchers.Default) { decodeThumbnail(bytes, NOTICE_IMAGE_PX) }
    }.getOrNull()
}

/**
 * Trims the value, drops one leading '#', and requires exactly six characters that parse as base
 * 16, then sets full alpha: " #1A2B3C " becomes 0xFF1A2B3C, while "#FFF" or "ZZZZZZ" gives null.
 */
private fun hex(s: String?): Color? {
    val h = s?.trim()?.removePrefix("#") ?: return null
    if (h.length != 6) return null
    return Color(0xFF000000L or (h.toLongOrNull(16) ?: return null))
}

/**
 * Лента активных сайт-уведомлений.
 * Праздничный эффект проигрывается под баннером.
 */
@Composable
fun SiteNoticeBanner() {
    // The initializer runs only when no SiteNoticeViewModel exists yet for the current owner, so a
    // later pool value does not replace the api and session it was built with.
    val pool = LocalPool.current
    val vm: SiteNoticeViewModel = viewModel(factory = viewModelFactory {
        initializer { SiteNoticeViewModel(pool.api, pool.session) }
    })
    val notices by vm.notices.collectAsState()
    val images by vm.images.collectAsState()
    val effect by vm.effect.collectAsState()

    // Runs load once each time the banner enters composition.
    LaunchedEffect(Unit) { vm.load() }
    RefreshOnReturn(vm::load)

    // A notice with no image looks up a null key and gets null, so its card is drawn without a
    // picture.
    notices.forEach { n ->
        SiteNoticeCard(n, images[n.image?.url], onClose = { vm.close(n) })
    }

    // Destructures effect into kinds and a millisecond value. The overlay exists only while effect
    // is non-null, and completion is reported to vm.effectDone.
    effect?.let { (kinds, ms) ->
        CelebrationOverlay(kinds, ms, onDone = vm::effectDone)
    }
}

/**
 * Карточка уведомления: цвета из `color.vars` (`--nt-*`);
 * если хоть один не задан или не разобран — палитра по умолчанию целиком.
 */
@Composable
fun SiteNoticeCard(n: SiteNotice, image: ImageBitmap?, onClose: (() -> Unit)?) {
    // A missing color block becomes an empty map, so every lookup fails and the default palette is
    // used.
    val vars = n.color?.vars.orEmpty()
    val custom = listOf("--nt-fill", "--nt-line", "--nt-ink", "--nt-accent", "--nt-on-accent").map { hex(vars[it]) }
    // All or nothing: one missing or unparsable variable discards the other four. Both branches
    // yield five colours, which fill the five destructured names in order.
    val (fill, line, ink, accent, onAcc) = if (custom.all { it != null }) {
        custom.map { it!! }
    } else {
        listOf(Color(0xFFFBEED0), Color(0xFFF3D17D), Color(0xFF694D08), Color(0xFFEAAC12), Color(0xFF423005))
    }

    Column(
        Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(14.dp)).background(fill)
            .border(1.dp, line, RoundedCornerShape(14.dp)),
    ) {
        if (image != null) {
            // A full-width 150dp strip, cropped to fill it.
            Image(image, null, Modifier.fillMaxWidth().height(150.dp), contentScale = ContentScale.Crop)
        }
        Column(Modifier.padding(start = 14.dp, top = 12.dp, end = 6.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    // A blank title drops both the title and its spacer, so the text starts at the
                    // top.
                    if (n.title.isNotBlank()) {
                        Text(n.title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
                        Spacer(Modifier.height(4.dp))
                    }
                    Text(n.text, color = ink, fontSize = 14.5.sp, lineHeight = 20.sp)
                }
                // No close button is drawn when onClose is null.
                onClose?.let {
                    Box(Modifier.size(36.dp).clip(CircleShape).clickable(onClick = it), contentAlignment = Alignment.Center) {
                        Text("✕", color = ink, fontSize = 16.sp)
                    }
                }
            }
            // The link button appears only for a non-blank url. A blank label falls back to a
            // fixed default.
            n.link?.takeIf { it.url.isNotBlank() }?.let { link ->
                Spacer(Modifier.height(10.dp))
                // "/news/1" becomes SITE_ORIGIN followed by "/news/1", and any url not starting
                // with "/" is opened unchanged.
                val uri = if (link.url.startsWith("/")) SITE_ORIGIN + link.url else link.url // app-relative → site
                Box(Modifier.clip(RoundedCornerShape(999.dp)).background(accent).clickable { openUrl(uri) }.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(link.label.ifBlank { "Подробнее" }, color = onAcc, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
                }
                Spacer(Modifier.width(1.dp))
            }
        }
    }
}
