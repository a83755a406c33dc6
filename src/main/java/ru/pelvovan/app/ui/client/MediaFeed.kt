package ru.pelvovan.app.ui.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_caret_right

// Превью-квадрат в сетке (одинаковый размер у всех).
private val THUMB_SIDE = 96.dp

/** Посты, относящиеся к спортсмену: по его id, а если пост не адресован лично — по одной из его групп. */
fun shotsFor(posts: List<MediaPost>, athlete: Athlete?): List<MediaPost> {
    // A null athlete matches no posts.
    athlete ?: return emptyList()
    // Null groups means group-only posts never match.
    val groupIds = athlete.groups.orEmpty().map { it.id }.toSet()
    // A post with its own athleteId counts only for that athlete, even if its group is one of
    // theirs. Group matching applies only to posts without an athleteId.
    return posts.filter { p ->
        if (p.athleteId != null) p.athleteId == athlete.id
        else p.groupId in groupIds
    }
}

/** Сводка медиа: при сбое и пустом списке — строка с «Повторить»; при непустом списке — кликабельная строка
 *  с кикером, счётчиком вложений, датой и стрелкой; иначе ничего. */
@Composable
fun MediaSummaryRow(shots: List<MediaPost>, failed: Boolean, onOpen: () -> Unit, onRetry: () -> Unit) {
    // The retry row appears only when nothing has loaded. If a load fails while earlier shots are
    // still present, the normal summary row is shown and the failure is not mentioned.
    if (failed && shots.isEmpty()) {
        // Сбой загрузки — одна строка с «Повторить».
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NoteText("Снимки от тренера не загрузились.")
            Spacer(Modifier.width(8.dp))
            PoolButton("Повторить", onClick = onRetry, variant = PoolButtonVariant.Ghost, denseAlignStart = true)
        }
        return
    }
    if (shots.isEmpty()) return
    // This counts files, not posts. Two posts with 3 and 1 files show 4.
    val count = shots.sumOf { it.files.size }   // общее число вложений во всех постах
    // The first post's date is labelled as the latest, so this relies on the list's order. A null
    // createdAt drops the date text.
    val latest = shots.firstOrNull()?.createdAt?.let { "последний ${formatDate(it)}" }
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).heightIn(min = 48.dp)
            .padding(horizontal = poolScreenPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        SectionKicker("Фото и видео от тренера · $count")
        if (latest != null) {
            Text("  $latest", modifier = Modifier.padding(bottom = 6.dp), color = neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
        }
        Spacer(Modifier.weight(1f))
        Icon(painterResource(Res.drawable.ic_caret_right), "Открыть", Modifier.padding(bottom = 4.dp).size(18.dp), tint = neutral700)
    }
}
