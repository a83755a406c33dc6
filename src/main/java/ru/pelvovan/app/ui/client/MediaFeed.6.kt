package ru.pelvovan.app.ui.client

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral200
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.data.remote.MediaFile
import ru.pelvovan.app.data.remote.MediaPost

/**
 * Photos and videos share this side length, so all tiles line up in the FlowRow.
 */
private val THUMB_SIDE = 110.dp

/**
 * One feed entry: date and audience tag, group and author, text,
 * media thumbnails and the hide toggle.
 */
@Composable
private fun MediaPostRow(
    post: MediaPost,
    thumbs: Map<String, ImageBitmap>,
    hiding: Boolean,
    onOpenPhoto: (MediaFile) -> Unit,
    onPlayVideo: (MediaFile) -> Unit,
    onHide: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().poolBlock(),
    ) {
        // createdAt, bold ink 15, lineHeight 20; «всей группе» tag for shared posts.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = post.createdAt?.let { formatDayTime(it) } ?: "",
                color = ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            // The tag is shown only when personal is false.
            if (!post.personal) {
                Spacer(Modifier.width(8.dp))
                Tag(text = "всей группе", status = RowStatus.Info)
            }
        }

        // Group / author — neutral 700, lineHeight 18.
        listOfNotNull(post.groupName?.takeIf { it.isNotBlank() }, post.authorName?.takeIf { it.isNotBlank() })
            .takeIf { it.isNotEmpty() }
            ?.let { lines ->
                Text(
                    text = lines.joinToString(" · "),
                    color = neutral700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }

        // Blank text is skipped, together with its 6.dp top padding.
        post.text?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                color = ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }

        // This spacer and the one after the tiles are always added. A post with no files still
        // gets a 16.dp gap.
        Spacer(Modifier.height(8.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (mf in post.files) {
                // Videos never read thumbs. They always show the play placeholder, and a tap goes
                // to onPlayVideo instead of onOpenPhoto.
                if (mf.isVideo()) {
                    // Видео: neutral 200 фон, play-icon cyan 700 + подпись neutral 700 «видео».
                    Box(
                        modifier = Modifier
                            .size(THUMB_SIDE)
                            .clip(RoundedCornerShape(poolCornerSmall))
                            .background(neutral200)
                            .clickable { onPlayVideo(mf) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = "▶",
                                fontSize = 22.sp,
                                color = cyan700,
                            )
                            Text(
                                text = "видео",
                                fontSize = 12.sp,
                                color = neutral700,
                                lineHeight = 14.sp,
                            )
                        }
                    }
                } else {
                    // Photo thumbnails are looked up by "postId/fileId". For example, post "p1"
                    // with file "f2" gives "p1/f2", so equal file ids in different posts never
                    // share a bitmap. A key built any other way is simply absent, and the tile
                    // keeps showing "…".
                    val key = post.id + "/" + mf.id
                    val bmp = thumbs[key]
                    Box(
                        modifier = Modifier
                            .size(THUMB_SIDE)
                            .clip(RoundedCornerShape(poolCornerSmall))
                            .background(neutral200)
                            .clickable { onOpenPhoto(mf) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // There are three states: a bitmap is drawn, a key mapped to null shows
                        // "фото", and a missing key shows "…".
                        if (bmp != null) {
                            // Crop fills the whole THUMB_SIDE square, so the edges of non-square
                            // photos are cut off.
                            Image(
                                bitmap = bmp,
                                contentDescription = "Фото от тренера",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            // Key present without bitmap: loading finished without a picture.
                            Text(
                                text = if (thumbs.containsKey(key)) "фото" else "…",
                                color = neutral700,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // While hiding is true, the toggle is disabled and dimmed to 0.6, so taps made during that
        // time do not call onHide again.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null visibleUntil leaves this text empty. The trailing " · " only appears when
            // there is a date before the toggle.
            Text(
                text = post.visibleUntil?.let { "Виден до ${formatDate(it)} · " } ?: "",
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            // Padding after clickable enlarges the tap area.
            Text(
                text = if (hiding) "убираем…" else "убрать",
                color = neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier
                    .alpha(if (hiding) 0.6f else 1f)
                    .clickable(enabled = !hiding, onClick = onHide)
                    .padding(vertical = 4.dp),
            )
        }
    }
}
