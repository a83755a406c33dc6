/*
 * Lists the pool's site announcements for an admin and lets them open a read-only preview of one.
 * PoolAnnouncementsPage collects the view model's state, asks it to load once, and then shows
 * either the preview or the list. The preview is shown while `state.open` is set, and `vm.close`
 * brings the list back. Each list row builds its status line from stateWord, whenText, the
 * notified count and the effect words in EFFECT_WORD. AnnouncementPreview draws the notice card
 * above placeholder tiles and plays the celebration overlay, replaying it on request.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.ui.common.CelebrationOverlay
import ru.pelvovan.app.ui.common.SiteNoticeCard

/** Effect keys mapped to the words shown in the status line. */
private val EFFECT_WORD = mapOf(
    "fireworks" to "салют", "stars" to "звёзды", "snow" to "снег",
    "confetti" to "конфетти", "hearts" to "сердечки", "balloons" to "шарики",
    "bubbles" to "пузыри", "leaves" to "листопад", "petals" to "лепестки",
    "flowers" to "цветы",
)

/**
 * Site announcements, read-only: list with status line and a "Как в приложении"
 * preview. Text editing happens in the site's cabinet.
 */
@Composable
fun PoolAnnouncementsPage(onBack: () -> Unit) {
    val vm: PoolAnnouncementsViewModel = poolViewModel { PoolAnnouncementsViewModel(it.api) }
    val s by vm.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so load runs once when the page enters composition, not on each
    // recomposition. It is called before the preview's early return, so it stays in composition
    // while the preview is shown and does not reload on coming back.
    LaunchedEffect(Unit) { vm.load() }

    // Preview takes over this stack (one level deep).
    s.open?.let { selected ->
        AnnouncementPreview(selected, s.image, onBack = { vm.close() })
        // Returning here skips the page's back handler and the list. The preview installs its own
        // back handler, which calls `vm.close` instead of `onBack`.
        return
    }
    PoolBackHandler(onBack = onBack)

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = poolScreenPadding)) {
        ScreenHeader("Объявления на сайте", "и поздравления с праздниками", onBack)
        Text("Пишут и публикуют их в кабинете на сайте: «Настройки бассейна» → «Объявления на сайте». Здесь — как объявление выглядит в приложении, с картинкой и эффектом: видите только вы, никому ничего не уходит.", modifier = Modifier.padding(bottom = 10.dp), color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        when {
            // Order matters: the spinner and error screens appear only while there are no items.
            // Once items exist, a reload or a failed reload leaves the old list visible.
            s.loading && s.items.isEmpty() -> Loading()
            s.error != null && s.items.isEmpty() -> ErrorState("Объявления не загрузились", s.error, onRetry = { vm.load() })
            s.items.isEmpty() -> EmptyState("Объявлений пока нет", "Добавьте первое в кабинете на сайте.")
            else -> s.items.forEach { a ->
                Column(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp).poolBlock()) {
                    // A blank title falls back to the first line of the text. If the text is
                    // empty, the heading is an empty string.
                    Text(a.title.ifBlank { a.text.lineSequence().firstOrNull().orEmpty() }, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp, maxLines = 2)
                    // Status line: state, show dates, notified count and effect words.
                    val notified = a.notifiedCount?.let { "разослано: $it чел." } ?: ""
                    // A non-empty `effects` list wins. Otherwise the single `effect` key is used
                    // as a one-item list.
                    val keys = if (a.effects.isEmpty()) listOf(a.effect) else a.effects
                    // Keys missing from EFFECT_WORD are dropped. For example, `["snow",
                    // "confetti"]` becomes "эффект: снег + конфетти", and if every key is unknown
                    // the effect part is empty.
                    val effect = keys.mapNotNull { EFFECT_WORD[it] }
                    val efx = if (effect.isNotEmpty()) "эффект: ${effect.joinToString(" + ")}" else ""
                    // Blank parts are filtered out before joining, so separators never double up.
                    // A draft with no dates, no notified count and no effects shows just
                    // "черновик".
                    Text(listOf(stateWord(a), whenText(a), notified, efx).filter { it.isNotBlank() }.joinToString(" · "), color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                    Spacer(Modifier.height(8.dp))
                    // The button is disabled when there is no preview, which matches
                    // AnnouncementPreview drawing nothing in that case.
                    PoolButton("Посмотреть как в приложении", onClick = { vm.open(a) }, variant = PoolButtonVariant.Ghost, enabled = a.preview != null)
                }
            }
        }
        Spacer(Modifier.height(96.dp))
    }
}

/** Fullscreen preview stack — 'how the resident sees it': SiteNoticeCard +
 *  placeholder tiles + replay of the effect. Read-only by definition. */
@Composable
private fun AnnouncementPreview(a: AdminAnnouncement, image: ImageBitmap?, onBack: () -> Unit) {
    PoolBackHandler(onBack = onBack)
    // With no preview nothing is drawn, but the back handler above is already registered, so back
    // still closes the preview.
    val notice = a.preview ?: return
    // `round` keys the overlay. Changing it throws away the running overlay and starts a fresh
    // one.
    var round by remember { mutableIntStateOf(1) }
    // Starts true when the notice has effects, so the effect plays as soon as the preview opens.
    var playing by remember { mutableStateOf(notice.effectList.isNotEmpty()) }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = poolScreenPadding)) {
        ScreenHeader("Как в приложении", "видите только вы", onBack)
        Text(if (a.onSite) "Так объявление встанет над плитками «Главного» у всех ролей." else "Это объявление — только рассылка: над плитками его не будет, а текст придёт уведомлением.", modifier = Modifier.padding(bottom = 10.dp), color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        SiteNoticeCard(notice, image, onClose = null)
        // Placeholder tiles under the card, giving the announcement its sizing context.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            repeat(2) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Two rows of three equal-width tiles, 72dp tall, each sharing the row's width
                    // through `weight(1f)`.
                    repeat(3) { Box(modifier = Modifier.weight(1f).height(72.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFEEF3F2))) }
                }
            }
        }
        if (notice.effectList.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            // Bumping `round` restarts the overlay even if it is still playing. Setting `playing`
            // brings it back after `onDone` has hidden it.
            PoolButton("Эффект ещё раз", onClick = { round++; playing = true }, variant = PoolButtonVariant.Ghost)
        }
        Spacer(Modifier.height(96.dp))
    }
    // Overlay drawn over the page; keyed by round so each replay starts over.
    if (playing) key(round) { CelebrationOverlay(kinds = notice.effectList, durationMs = notice.effectSeconds * 1000L, onDone = { playing = false }) }
}

/**
 * A live announcement reads differently depending on `onSite`. An unknown state yields an empty
 * string, which the status line filter then drops.
 */
private fun stateWord(a: AdminAnnouncement): String = when (a.state) {
    "live" -> if (a.onSite) "на сайте" else "вышло, только рассылка"
    "draft" -> "черновик"
    "scheduled" -> "ждёт своего часа"
    "expired" -> "срок вышел"
    else -> ""
}

/** Show period: start date with optional time, and end date. */
private fun whenText(a: AdminAnnouncement): String {
    // listOfNotNull leaves out whichever end of the period is missing. The time is only appended
    // when a start date exists, so a start date with a time and an end date gives "с <date> <time>
    // по <date>".
    val parts = listOfNotNull(
        a.showFrom?.let { "с " + formatDate(it) + (a.showTime?.let { t -> " $t" } ?: "") },
        a.showTo?.let { "по " + formatDate(it) },
    )
    // With neither date set the result is empty, and the status line omits it.
    return parts.joinToString(" ")
}
