/*
 * Builds the admin settings section where an ordered list of uploaded media keys is shown,
 * reordered, trimmed and extended. A file chosen in the picker goes to vm.uploadMedia under a
 * per-form slot, and TakeUploads appends each finished key through onChange, so the caller owns
 * the list. MIME types come from state.media, and thumbnails come from state.thumbs and
 * state.thumbsFailed after loadThumb runs. Each MediaTile uses MediaPreview and two TileArrow
 * buttons, and UploadingTile holds the place of a file still in flight.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.divider
import ru.pelvovan.app.core.design.neutral100
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.neutral900
import ru.pelvovan.app.core.design.paper
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.data.remote.POOL_MEDIA_MAX
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_plus

/**
 * Фото и видео — лента до 10 файлов: порядок меняется стрелками, лишнее убирается крестиком.
 */

private val TILE = 96.dp

/**
 * Stateless over the list: every edit goes out through onChange as a new list, and nothing here
 * changes media in place.
 */
@Composable
fun SettingsMediaBlock(
    media: List<String>,
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    enabled: Boolean,
    onChange: (List<String>) -> Unit,
) {
    // The upload and picker callbacks may outlive this composition pass, so they read the list and
    // callback through these holders and see the latest values, not the ones captured when they
    // were first created.
    val current = rememberUpdatedState(media)
    val onChangeState = rememberUpdatedState(onChange)
    val form = rememberUploadForm()
    // The slot ties an upload to this block's form, so busy only covers uploads started here.
    val slot = "$form/media"

    // Загруженный файл дописываем в конец ленты, если его там ещё нет.
    TakeUploads(state, vm, form) { _, key -> if (key !in current.value) onChangeState.value(current.value + key) }

    // A cancelled pick arrives as null and does nothing. Otherwise the current list length is
    // passed along with the file and slot.
    val launch = rememberFilePicker { picked ->
        if (picked != null) vm.uploadMedia(picked, current.value.size, slot)
    }

    // An upload under a different slot still sets state.uploading, so it disables adding here
    // without showing the spinner tile.
    val busy = state.uploading && state.uploadSlot == slot
    val keys = state.media
    // Reruns whenever the list or the MIME map changes. Only keys whose MIME starts with "image/"
    // request a thumbnail, so videos and keys without a known type are skipped.
    LaunchedEffect(media, keys) {
        media.filter { state.media[it]?.startsWith("image/") == true }.forEach(vm::loadThumb)
    }

    // Adding also stops while any upload is running, which keeps one upload at a time across the
    // screen.
    val canAdd = enabled && !state.uploading && media.size < POOL_MEDIA_MAX

    SectionKicker("Фото и видео · ${media.size} из 10")
    SettingsNote("На сайте фото и видео будут листаться по порядку.")

    // An empty list with an upload in progress still shows the row, holding only the uploading
    // tile.
    if (media.isNotEmpty() || busy) {
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The move and remove lambdas are remembered per onChange, list and index, so they are
            // rebuilt when the list shifts and never act on a stale position.
            media.forEachIndexed { i, key ->
                MediaTile(
                    position = i,
                    count = media.size,
                    mime = keys[key],
                    thumb = state.thumbs[key],
                    failed = key in state.thumbsFailed,
                    enabled = enabled,
                    onMove = remember(onChange, media, i) { { d -> onChange(moved(media, i, d)) } },
                    onRemove = remember(onChange, media, i) { { onChange(media.filterIndexed { j, _ -> j != i }) } },
                )
            }
            // Placed last because a finished upload is appended to the end of the list.
            if (busy) UploadingTile()
        }
    }

    Spacer(Modifier.height(10.dp))
    PoolButton(
        text = if (busy) "Загружаем…" else "Добавить фото или видео",
        onClick = launch,
        variant = PoolButtonVariant.Secondary,
        fullWidth = true,
        enabled = canAdd,
        leadingIcon = Res.drawable.ic_plus,
    )

    // The note switches to the full-list message once the size reaches POOL_MEDIA_MAX.
    SettingsNote(
        if (media.size >= POOL_MEDIA_MAX)
            "В ленте 10 файлов — больше не поместится. Чтобы добавить новый, уберите лишний."
        else
            "Фото JPEG или PNG до 10 МБ, видео MP4 или MOV до 50 МБ.",
        Modifier.padding(top = 6.dp),
    )
}

/**
 * Плитка: миниатюра с номером и крестиком в углу, под ней стрелки для перестановки.
 */
@Composable
private fun MediaTile(
    position: Int,
    count: Int,
    mime: String?,
    thumb: ImageBitmap?,
    failed: Boolean,
    enabled: Boolean,
    onMove: (Int) -> Unit,
    onRemove: () -> Unit,
) {
    // The column is fixed at TILE width so both arrows share the preview's width through their
    // equal weights.
    Column(
        modifier = Modifier.width(TILE),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            MediaPreview(mime, thumb, failed, TILE)
            // Shows the one-based position, so index 0 reads "1".
            Text(
                text = "${position + 1}",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(poolCornerSmall))
                    .background(neutral900.copy(alpha = 0.7f))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                color = paper,
                fontSize = 11.sp,
                lineHeight = 14.sp,
            )
            // Крестик не прячем, а приглушаем, пока правка недоступна.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(26.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(neutral900.copy(alpha = if (enabled) 0.7f else 0.35f))
                    .clickable(enabled = enabled, onClickLabel = "Убрать", onClick = onRemove),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "×", color = paper, fontSize = 16.sp, lineHeight = 16.sp)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Each arrow is disabled at its own edge. With count 3, tile 0 can only move right,
            // tile 2 only left, and a single tile can move neither way.
            TileArrow("←", "Левее", enabled = enabled && position > 0, modifier = Modifier.weight(1f), onClick = remember(onMove) { { onMove(-1) } })
            TileArrow("→", "Правее", enabled = enabled && position < count - 1, modifier = Modifier.weight(1f), onClick = remember(onMove) { { onMove(1) } })
        }
    }
}

/**
 * A bordered tap target for one reorder step. When disabled, the glyph is dimmed instead of hidden
 * so the row keeps its layout.
 */
@Composable
private fun TileArrow(arrow: String, label: String, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(poolCornerSmall)
    Box(
        modifier = modifier.height(30.dp).clip(shape).border(1.dp, divider, shape).clickable(enabled = enabled, onClickLabel = label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = arrow,
            color = if (enabled) cyan700 else neutral700.copy(alpha = 0.35f),
            fontSize = 15.sp,
            lineHeight = 18.sp,
        )
    }
}

/** Превью файла: для видео — значок, для фото — миниатюра, индикатор или заглушка. */
@Composable
fun MediaPreview(mime: String?, thumb: ImageBitmap?, failed: Boolean, side: Dp, modifier: Modifier = Modifier) {
    // A null MIME is never treated as video.
    val isVideo = mime != null && mime.startsWith("video/")
    Box(
        modifier = modifier.size(side).clip(RoundedCornerShape(poolCornerSmall)).background(if (isVideo) neutral900 else neutral100),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order matters: video wins even if a thumbnail exists, and a loaded thumbnail wins
        // over a failure flag. For mime "image/png" with no thumb and failed false, the spinner
        // shows.
        when {
            // Подпись «видео» — только на плитках от 72 dp.
            isVideo -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A 48 dp preview gets a 16 sp glyph and no caption, while a 96 dp tile gets 22 sp
                // plus the caption.
                Text(text = "▶", color = paper, fontSize = if (side < 72.dp) 16.sp else 22.sp, lineHeight = 24.sp)
                if (side >= 72.dp) Text(text = "видео", color = paper, fontSize = 12.sp, lineHeight = 15.sp)
            }
            // Crop fills the square side and cuts off overflow rather than letterboxing.
            thumb != null -> Image(bitmap = thumb, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // Reached when no MIME type is known for the key, so no thumbnail was requested.
            mime == null -> Text(text = "файл", color = neutral700, fontSize = 11.sp, textAlign = TextAlign.Center)
            failed -> Text(
                text = "фото не открылось", modifier = Modifier.padding(4.dp), color = neutral700, fontSize = 11.sp,
                lineHeight = 14.sp, textAlign = TextAlign.Center,
            )
            // Миниатюра ещё грузится.
            else -> CircularProgressIndicator(modifier = Modifier.size(20.dp), color = cyan700, strokeWidth = 2.dp)
        }
    }
}

/** Плитка-заглушка на время загрузки файла. */
@Composable
private fun UploadingTile() {
    // Same size, corners and background as a media tile, so the row does not jump when the real
    // tile replaces it.
    Box(
        modifier = Modifier.size(TILE).clip(RoundedCornerShape(poolCornerSmall)).background(neutral100),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = cyan700, strokeWidth = 2.dp)
            Spacer(Modifier.height(6.dp))
            Text(text = "Загружаем…", color = neutral700, fontSize = 11.sp, lineHeight = 14.sp)
        }
    }
}
