/*
 * Builds the coach's media-sending interface in Compose. MediaSendDialog gathers up to
 * MEDIA_MAX_FILES picked files and a caption. Picks are added asynchronously by addMediaPick,
 * which writes back into the dialog's remembered states, and sending hands only the files and text
 * to CoachViewModel.sendMedia. MediaPickTile draws one pick with a remove button. MediaLines shows
 * the state of the current send job and recent sent posts, with retry and revoke links.
 * MediaRevokeDialog asks for confirmation of a revoke and leaves the action to its onConfirm
 * callback.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.FilePickBlock
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral100
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.neutral900
import ru.pelvovan.app.core.design.paper
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.data.remote.MEDIA_MAX_FILES
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.data.remote.mediaSizeText

// Сторона превью в пикселях.
private const val THUMB_PX = 320

/**
 * All dialog state is held in remember, so picks, caption and refusal start empty each time the
 * dialog enters composition. Cancel, dismiss and Send all go through the view model.
 */
@Composable
fun MediaSendDialog(send: MediaSendState, viewModel: CoachViewModel) {
  val target = send.target
  // picksState and refusalState are kept as MutableState objects so addMediaPick can write to them
  // from a coroutine. The `by` aliases below read and write those same states.
  val picksState = remember { mutableStateOf<List<MediaPick>>(emptyList()) }
  var picks by picksState
  var text by remember { mutableStateOf("") }
  val refusalState = remember { mutableStateOf<String?>(null) }
  var refusal by refusalState
  val scope = rememberCoroutineScope()

  // The limit is checked before the async add starts. With MEDIA_MAX_FILES at 5 and five picks
  // already held, a sixth pick only sets refusal and launches nothing.
  fun add(picked: PickedFile) {
    if (picks.size >= MEDIA_MAX_FILES) {
      refusal = "Больше 5 файлов в одно сообщение не помещается — остальное отправьте вторым."
      return
    }
    // addMediaPick runs in the dialog's composition scope, so it is cancelled if the dialog leaves
    // composition. Its results come back only through the two states: an error text for
    // refusal, or a new pick list.
    scope.launch { addMediaPick(picked, refusalState, picksState) }
  }

  // The title names the athlete when athleteName is set and otherwise addresses the group. Send
  // stays disabled until there is at least one pick, and it passes only the files, not the
  // thumbnails.
  PoolDialog(
    title = target.athleteName?.let { "Фото: $it" } ?: "Фото группе",
    onDismiss = viewModel::closeMediaSend,
    footer = {
      PoolButton("Отмена", viewModel::closeMediaSend, PoolButtonVariant.Secondary)
      PoolButton(
        mediaSendLabel(send),
        { viewModel.sendMedia(picks.map { it.file }, text) },
        enabled = picks.isNotEmpty(),
      )
    },
  ) {
    // Шапка: группа и время одной строкой.
    Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
      // Null or blank parts are dropped before joining, and an empty result shows no line. For
      // example, group "Дельфины" with whenText null gives just "Дельфины"; a blank group with
      // null whenText gives nothing.
      listOfNotNull(target.groupName.takeIf { it.isNotBlank() }, target.whenText)
        .joinToString(" · ")
        .takeIf { it.isNotBlank() }
        ?.let { Text(it, color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp) }

      // Предупреждения о согласии: отказ выделен, остальное — обычным текстом.
      send.refusedWarning?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = magenta700, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
      }
      send.unaskedWarning?.let {
        Spacer(Modifier.height(6.dp))
        Text(it, color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
      }
      // Проверка согласия не прошла — говорим об этом прямо.
      if (send.consentFailed) {
        Spacer(Modifier.height(6.dp))
        Text(
          "Согласие на съёмку проверить не удалось: сервер не ответил. Посмотрите отметки" +
            " в карточках детей.",
          color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
      }

      Spacer(Modifier.height(12.dp))
      // Every picked file goes through add, so the file-count limit applies to each pick, not only
      // to the first.
      FilePickBlock(
        null,
        false,
        ::add,
        pickLabel = "Выбрать из галереи",
      )

      // Лимиты показываем до выбора.
      Spacer(Modifier.height(6.dp))
      Text(
        "Фото до 10 МБ, видео до 50 МБ (около минуты). Не больше 5 файлов за раз.",
        color = neutral700, fontSize = 12.5.sp, lineHeight = 17.sp,
      )

      if (picks.isNotEmpty()) {
        Spacer(Modifier.height(10.dp))
        FlowRow(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // Removal is by position: dropping index 1 from [a, b, c] leaves [a, c]. It also clears
          // refusal, so an old limit message disappears once a slot frees up.
          picks.forEachIndexed { index, pick ->
            MediaPickTile(pick) {
              picks = picks.filterIndexed { j, _ -> j != index }
              refusal = null
            }
          }
        }
      }

      // refusal holds either the local limit message or the error text that addMediaPick writes;
      // only the latest one is shown.
      refusal?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
      }

      Spacer(Modifier.height(12.dp))
      // The caption is cut to 500 characters on every edit. Pasting 600 characters keeps the first
      // 500, and that capped text is what sendMedia receives.
      PoolField(
        label = "Подпись — необязательно",
        value = text,
        placeholder = "Например: сегодня первый раз проплыл дорожку на спине",
        onValueChange = { text = it.take(500) },
        singleLine = false,
        minLines = 2,
      )

      Spacer(Modifier.height(8.dp))
      Text(mediaWhoSees(target), color = neutral700, fontSize = 13.sp, lineHeight = 18.sp)
    }
  }
}

/** Карточка выбранного файла: превью или подпись «фото»/«видео», имя с размером
 * и крестик, который убирает файл из выбора. */
@Composable
private fun MediaPickTile(pick: MediaPick, onDrop: () -> Unit) {
  // Tiles are a fixed 96 dp wide, which lets FlowRow wrap them into a regular grid.
  Column(
    Modifier
      .width(96.dp)
      .clip(RoundedCornerShape(poolCornerSmall))
      .background(neutral100),
  ) {
    Box(
      Modifier
        .fillMaxWidth()
        .height(84.dp)
        .background(neutral900),
      contentAlignment = Alignment.Center,
    ) {
      // When there is no thumbnail, the tile shows the media kind as a word instead. Crop fills
      // the 84 dp box without leaving letterbox bars.
      pick.thumb?.let {
        Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
      } ?: Text(if (pick.video) "видео" else "фото", color = paper, fontSize = 12.sp)
      // Крестик в углу убирает файл.
      Box(
        Modifier
          .align(Alignment.TopEnd)
          .padding(4.dp)
          .size(24.dp)
          .clip(RoundedCornerShape(12.dp))
          .background(neutral900.copy(alpha = 0.7f))
          .clickable(onClick = onDrop),
        contentAlignment = Alignment.Center,
      ) {
        Text("×", color = paper, fontSize = 16.sp, lineHeight = 16.sp)
      }
    }
    // A blank file name falls back to the media kind. The size comes from the byte array length,
    // formatted by mediaSizeText.
    Text(
      text = "${pick.file.name.ifBlank { if (pick.video) "видео" else "фото" }} · ${mediaSizeText(pick.file.bytes.size.toLong())}",
      color = neutral700, fontSize = 11.sp, lineHeight = 14.sp,
      maxLines = 2, overflow = TextOverflow.Ellipsis,
      modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
    )
  }
}

/** Статус отправки и отправленные файлы: упавшее — «повторить»,
 * отправленное — «убрать». */
@Composable
fun MediaLines(
  job: MediaJob?,
  sent: List<MediaPost>,
  onRetry: () -> Unit,
  onRevoke: (MediaPost) -> Unit,
  modifier: Modifier = Modifier,
) {
  // With no job and no sent posts nothing is composed, so the modifier's spacing does not take up
  // room for an empty block.
  if (job == null && sent.isEmpty()) return
  Column(modifier) {
    // A null state means there is no job. For a failed job the whole line is clickable and calls
    // onRetry, not just the word «повторить».
    when (job?.state) {
      null -> Unit
      MediaJobState.Sending -> Text("отправляется…", color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
      MediaJobState.Failed -> Text(
        text = buildAnnotatedString {
          withStyle(SpanStyle(color = magenta700)) { append("не ушло · ") }
          withStyle(SpanStyle(color = cyan700)) { append("повторить") }
        },
        modifier = Modifier.clickable(onClick = onRetry),
        fontSize = 13.sp, lineHeight = 17.sp,
      )
    }
    // Не больше трёх строк, остальные — одним числом.
    sent.take(3).forEach { post ->
      val revoke = remember(onRevoke, post) { { onRevoke(post) } }
      // revoke is remembered with onRevoke and post as keys, so the click lambda keeps its
      // identity across recompositions until either key changes. Each line revokes its own post.
      Text(
        text = buildAnnotatedString {
          withStyle(SpanStyle(color = neutral700)) {
            append("${mediaWhat(post.files)} · ${post.files.size} · ")
          }
          withStyle(SpanStyle(color = cyan700)) { append("убрать") }
        },
        modifier = Modifier.clickable(onClick = revoke),
        fontSize = 13.sp, lineHeight = 17.sp,
      )
    }
    // Posts beyond the first three are summarised by count. For example, with five sent posts,
    // three lines are shown and then «ещё 2».
    if (sent.size > 3) {
      Text("и раньше: ещё ${sent.size - 3}", color = neutral700, fontSize = 13.sp, lineHeight = 17.sp)
    }
  }
}

/** Подтверждение: убрать отправленный файл. */
@Composable
fun MediaRevokeDialog(post: MediaPost, onConfirm: () -> Unit, onClose: () -> Unit) {
  // Dismissing the dialog has the same effect as «Нет». Only the danger-styled «Да» calls
  // onConfirm, which does the actual revoke.
  PoolDialog(
    title = "Убрать снимок?",
    onDismiss = onClose,
    footer = {
      PoolButton("Нет", onClose, PoolButtonVariant.Secondary)
      PoolButton("Да", onConfirm, danger = true)
    },
  ) {
    // A null or blank caption is left out entirely; otherwise it follows the file summary after a
    // dash, as in «… · 2 — первый заплыв».
    val caption = post.text?.takeIf { it.isNotBlank() }
    Text(
      buildAnnotatedString {
        withStyle(SpanStyle(color = ink, fontWeight = FontWeight.SemiBold)) {
          append("${mediaWhat(post.files)} · ${post.files.size}")
        }
        if (caption != null) withStyle(SpanStyle(color = neutral700)) { append(" — $caption") }
      },
      fontSize = 14.sp, lineHeight = 19.sp,
    )
  }
}
