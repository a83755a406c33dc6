/*
 * Shows a client the photos and videos a coach posted for one athlete, as a one-line summary and
 * as a full feed. shotsFor filters the view model's media list down to one athlete.
 * MediaSummaryRow and ClientMediaScreen render the result, and ClientMediaScreen passes it to
 * buildFeed, which emits the LazyColumn items. Taps call ClientViewModel methods such as openShot,
 * playVideo, hideShot and saveShot, and their effects come back through ClientState fields like
 * playing, viewing, mediaSaving and mediaHiding. Two local states sit beside that: the chosen
 * athlete id, and the post waiting for hide confirmation, which is read and written only through
 * small helper functions.
 */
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.VideoPlayer
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.cyan
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral200
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.MediaFile
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_caret_right


/** Посты, относящиеся к спортсмену: по его id, а если пост не адресован лично — по одной из его групп. */
fun shotsFor(posts: List<MediaPost>, athlete: Athlete?): List<MediaPost> {
    // A null athlete gives an empty list, so the summary row and the feed show no posts for it.
    athlete ?: return emptyList()
    // Null groups count as no groups, so such an athlete only matches posts addressed to them by
    // id.
    val groupIds = athlete.groups.orEmpty().map { it.id }.toSet()
    // A post with an athleteId matches only that athlete, even when its group is one of theirs.
    // For an athlete "a1" in group "g1", a post (athleteId "a2", groupId "g1") is dropped, while a
    // post (athleteId null, groupId "g1") is kept.
    return posts.filter { p ->
        if (p.athleteId != null) p.athleteId == athlete.id
        else p.groupId in groupIds
    }
}

/** Сводка медиа: при сбое и пустом списке — строка с «Повторить»; при непустом списке — кликабельная строка
 *  с кикером, счётчиком вложений, датой и стрелкой; иначе ничего. */
@Composable
fun MediaSummaryRow(shots: List<MediaPost>, failed: Boolean, onOpen: () -> Unit, onRetry: () -> Unit) {
    // The failure row appears only when nothing is available to show. If a load fails while shots
    // are present, the normal summary row is drawn instead.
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
    // No shots and no failure means the row renders nothing at all.
    if (shots.isEmpty()) return
    // Counts files, not posts: two posts with 3 and 1 files show "· 4".
    val count = shots.sumOf { it.files.size }   // общее число вложений во всех постах
    // The date comes from the first post in the list as given. If that post lacks createdAt, no
    // date text appears, even when later posts have one.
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
        // The weighted spacer pushes the caret to the far right edge of the row.
        Spacer(Modifier.weight(1f))
        Icon(painterResource(Res.drawable.ic_caret_right), "Открыть", Modifier.padding(bottom = 4.dp).size(18.dp), tint = neutral700)
    }
}

// The client's media feed for the chosen athlete, with the hide-shot dialog,
// the video dialog and the file viewer shown on top of it.
@Composable
fun ClientMediaScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    // The State object itself, not its current value, is handed to buildFeed, so lazy items read
    // the latest ClientState when they compose.
    val state = viewModel.state.collectAsStateWithLifecycle()

    // System back leaves the screen through onBack.
    PoolBackHandler(onBack = onBack)

    // The athlete whose feed is shown, seeded from the current selection and
    // kept locally.
    val chosenId = rememberSaveable { mutableStateOf(state.value.selected?.id) }

    // Falls back to the selected athlete, then to the first one.
    val athlete = state.value.athletes.firstOrNull { it.id == chosenId.value }
        ?: state.value.selected
        ?: state.value.athletes.firstOrNull()

    // Recomputed on every recomposition from the full media list, so a new chosenId or a refresh
    // changes the feed at once.
    val shots = shotsFor(state.value.media, athlete)

    // The shot awaiting a hide confirmation.
    val hiding = remember { mutableStateOf<MediaPost?>(null) }

    // The whole feed pulls to refresh as one list.
    PoolRefreshBox(
        refreshing = state.value.mediaLoading,
        onRefresh = viewModel::loadMedia,
    ) {
        // The header, the athlete switcher and the posts all live in this single LazyColumn, so
        // they scroll together.
        LazyColumn(androidx.compose.ui.Modifier.fillMaxWidth()) {
            // The LazyListScope of the LazyColumn is passed explicitly as the last argument, and
            // buildFeed adds its items into it.
            buildFeed(shots, onBack, state, athlete, chosenId, viewModel, hiding, this)
        }
    }

    // The dialog is shown while hiding holds a post. The remember keys on viewModel and post give
    // each newly chosen post its own confirm lambda.
    clientMediaScreenHiding(hiding)?.let { post ->
        HideShotDialog(
            post = post,
            onConfirm = remember(viewModel, post) { { confirmHide(viewModel, post, hiding) } },
            onClose = remember { { setClientMediaScreenHiding(hiding, null) } },
        )
    }

    // A video being played opens in the video dialog.
    state.value.playing?.let { playback ->
        // The post and file are looked up in the current media list by id.
        val playingPost = state.value.media.firstOrNull { it.id == playback.postId }
        // When the post or file is no longer in the media list, onOpenExternally becomes null. The
        // dialog still opens from playback alone, only without the external-app button.
        val playingFile = playingPost?.files?.firstOrNull { it.id == playback.fileId }
        // mediaSaving is one flag shared by the video dialog and the file viewer, and both disable
        // or relabel their save action from it.
        val saving = state.value.mediaSaving
        MediaVideoDialog(
            playback = playback,
            saving = saving,
            onSave = remember(viewModel, playback) { { clientMediaSave(viewModel, playback) } },
            onFailed = remember(viewModel) { viewModel::videoFailed },
            onOpenExternally = if (playingPost != null && playingFile != null) {
                // The external open uses the full post and file objects, not just ids, which is
                // why both lookups must succeed.
                remember(viewModel, playingPost, playingFile) { { viewModel.openVideoExternally(playingPost, playingFile) } }
            } else null,
            onClose = remember(viewModel) { viewModel::stopVideo },
        )
    }

    // The viewer is composed independently of the video dialog, so both appear if playing and
    // viewing are set together.
    state.value.viewing?.let { file ->
        // Saving is offered only when the viewed file has a post id.
        val postId = state.value.viewingPostId
        // A null post id leaves the viewer with no save action.
        FileViewer(
            file = file,
            onClose = remember(viewModel) { viewModel::closeFile },
            onSave = postId?.let { id -> remember(viewModel, id, file) { { clientMediaSaveFile(viewModel, id, file) } } },
            saving = state.value.mediaSaving,
        )
    }
}

/** Saves the file of the current playback. */
private fun clientMediaSave(viewModel: ClientViewModel, playback: MediaPlayback) {
    // Both save paths end in saveShot with a post id and a file id. Here both ids come from the
    // playback record.
    viewModel.saveShot(playback.postId, playback.fileId)
}

/** Saves a viewed file of the given post. */
private fun clientMediaSaveFile(viewModel: ClientViewModel, postId: String, file: ViewedFile) {
    // The viewed file's own id serves as the file id, and the post id comes from viewingPostId in
    // the state.
    viewModel.saveShot(postId, file.id)
}

/** Убрать снимок после подтверждения. */
private fun confirmHide(viewModel: ClientViewModel, post: MediaPost, hiding: MutableState<MediaPost?>) {
    // Clearing hiding before calling hideShot closes the dialog immediately. Progress then shows
    // in the row through mediaHiding as the dimmed "убираем…" link.
    setClientMediaScreenHiding(hiding, null)
    viewModel.hideShot(post)
}

/** Лента: шапка, выбор ребёнка, посты выбранного ребёнка. */
private fun buildFeed(
    shots: List<MediaPost>,
    onBack: () -> Unit,
    state: State<ClientState>,
    athlete: Athlete?,
    chosenId: MutableState<String?>,
    viewModel: ClientViewModel,
    hiding: MutableState<MediaPost?>,
    scope: LazyListScope,
) = with(scope) {
    // The header item is always emitted first, even while loading or when the feed is empty.
    item {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader("Фото и видео", athlete?.fullName, onBack)
            // The switcher appears only with two or more athletes. Selecting one writes chosenId,
            // and the next recomposition of ClientMediaScreen resolves the new athlete and its
            // shots.
            if (clientMediaScreenState(state).athletes.size > 1) {
                PoolSegment(
                    options = clientMediaScreenState(state).athletes,
                    selected = athlete,
                    label = { it.firstName },
                    onSelect = { setClientMediaScreenChosenId(chosenId, it.id) },
                )
            }
        }
    }
    when {
        // The spinner shows only while loading with no media at all; during a refresh of existing
        // media the posts stay visible. This checks the whole media list, not shots, so if media
        // holds only another athlete's posts, loading shows the empty item instead.
        clientMediaScreenState(state).mediaLoading && clientMediaScreenState(state).media.isEmpty() -> item(content = loadingItem)
        // Otherwise each post becomes a row keyed by its id, so rows keep their identity when the
        // list changes.
        shots.isEmpty() -> item(content = emptyFeedItem)
        else -> items(shots, key = { it.id }) { post ->
            MediaPostRow(
                post = post,
                thumbs = clientMediaScreenState(state).mediaThumbs,
                hiding = post.id in clientMediaScreenState(state).mediaHiding,
                onOpenPhoto = { viewModel.openShot(post, it) },
                onPlayVideo = { viewModel.playVideo(post, it) },
                onHide = { setClientMediaScreenHiding(hiding, post) },
            )
        }
    }
    // The bottom spacer is added after whichever of the three branches ran.
    item(content = bottomSpacerItem)
}

// Small helpers that read and write the Compose state used by the client media screen.

private fun clientMediaScreenState(state: State<ClientState>): ClientState = state.value

private fun clientMediaScreenChosenId(chosenId: MutableState<String?>): String? = chosenId.value

private fun setClientMediaScreenChosenId(chosenId: MutableState<String?>, s: String?) {
    chosenId.value = s
}

private fun clientMediaScreenHiding(hiding: MutableState<MediaPost?>): MediaPost? = hiding.value

/**
 * Writing a post here opens the hide dialog for it, and writing null closes it.
 */
private fun setClientMediaScreenHiding(hiding: MutableState<MediaPost?>, post: MediaPost?) {
    hiding.value = post
}

/**
 * Video and photo tiles share this side, so FlowRow wraps them into a grid of equal squares.
 */
private val THUMB_SIDE = 110.dp

/**
 * One feed entry: date and audience tag, group and author, text,
 * media thumbnails and the hide toggle.
 */
@Composable
private fun MediaPostRow(
    post: MediaPost,
    thumbs: Map<String, ImageBitmap?>,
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
            // A null createdAt yields empty text, so the first line is still laid out.
            Text(
                text = post.createdAt?.let { formatDayTime(it) } ?: "",
                color = ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            // Only posts that are not personal get the shared-audience tag, separated by an 8 dp
            // gap.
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

        // Null or blank text is skipped entirely rather than leaving an empty block.
        post.text?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                color = ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }

        Spacer(Modifier.height(8.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Files keep their list order, and isVideo alone decides whether each one becomes a
            // play tile or a photo tile.
            for (mf in post.files) {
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
                    // Thumbnails are looked up by post id, "/" and file id, so post "p7" with file
                    // "f2" reads key "p7/f2". The lookup only finds bitmaps stored under that same
                    // form.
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
                        // A bitmap is drawn cropped to fill the square. A key mapped to null shows
                        // a text label, and an absent key shows an ellipsis.
                        if (bmp != null) {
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
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The date prefix ends with " · " to join the hide link. Without visibleUntil, only
            // the link remains.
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

// Confirmation dialog shown before a shot is hidden from the client's app.
@Composable
private fun HideShotDialog(post: MediaPost, onConfirm: () -> Unit, onClose: () -> Unit) {
    // Both dismissing the dialog and "Отмена" call onClose, so only "Убрать" reaches onConfirm.
    PoolDialog(
        title = "Убрать снимок?",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton("Убрать", onConfirm)
        },
    ) {
        // The wording depends on personal: shared posts also mention that other parents of the
        // group keep the shot.
        DialogText(
            if (post.personal) "Снимок исчезнет из вашего приложения. У тренера он останется."
            else "Снимок исчезнет из вашего приложения. У тренера и других родителей группы он останется.",
            color = neutral700,
        )
        // The extra warning appears only when the message has more than one file. It passes the
        // count and three noun forms to plural.
        if (post.files.size > 1) {
            Spacer(Modifier.height(6.dp))
            DialogText(
                "Уберутся все ${plural(post.files.size, "файл", "файла", "файлов")} этого сообщения.",
                color = neutral700,
            )
        }
    }
}

/**
 * Dialog for one coach video, with three content states checked in order: failed, waiting for a
 * source, and playing.
 */
@Composable
private fun MediaVideoDialog(
    playback: MediaPlayback,
    saving: Boolean,
    onSave: () -> Unit,
    onFailed: () -> Unit,
    onOpenExternally: (() -> Unit)?,
    onClose: () -> Unit,
) {
    // The save button label and its enabled state follow the shared saving flag, and "Закрыть"
    // behaves like a dismiss.
    PoolDialog(
        title = "Видео от тренера",
        onDismiss = onClose,
        actions = {
            PoolButton(
                if (saving) "Сохраняю…" else "Сохранить",
                onSave,
                PoolButtonVariant.Secondary,
                enabled = !saving,
            )
            PoolButton("Закрыть", onClose, PoolButtonVariant.Secondary)
        },
    ) {
        // Copying source into a local val lets the else branch use it as non-null.
        val source = playback.source
        // A failed playback wins even when a source exists. With a source and no failure,
        // VideoPlayer runs at 16:9 and reports errors through onFailed.
        when {
            // Воспроизведение не удалось: вместо спиннера — текст и,
            // если можно, кнопка открытия в другом приложении.
            playback.failed -> {
                DialogText(
                    "Ролик не воспроизвёлся: телефон не взял этот формат или связь оборвалась.",
                    color = neutral700,
                )
                // The external-app button appears only when the caller supplied a lambda, that is,
                // when the post and the file were both found.
                if (onOpenExternally != null) {
                    Spacer(Modifier.height(10.dp))
                    PoolButton(
                        "Открыть другим приложением",
                        onOpenExternally,
                        PoolButtonVariant.Secondary,
                        wide = true,
                    )
                }
            }
            // No failure and no source yet shows a small spinner with an opening message.
            source == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = cyan, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                DialogText("Открываю…", color = neutral700)
            }
            else -> VideoPlayer(
                source = source,
                onPlaybackFailed = onFailed,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(poolCornerSmall))
                    .background(ink),
            )
        }
    }
}
