/*
 * Renders the review attached to a notification and the dialog for replying to it.
 * `reviewNoticeTitle` builds the push title. `ReviewNoticeLines` receives that title so it does
 * not repeat the parent's name below it. `ReviewAnswerButton` only reports the click.
 * `ReviewReplyDialog` reads a `ReviewReplyState` (card, reviewId, loading, sending, error) owned
 * by the caller, and passes the trimmed reply out through `onSend`. The private helpers
 * `sessionLine`, `InfoLine` and `NoticeText` keep the labels and spacing the same in the compact
 * lines and in the full details.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.*
import ru.pelvovan.app.data.remote.NotificationItem
import ru.pelvovan.app.data.remote.ReviewCard

// Общий рендер отзывов: строки пуша об отзыве, кнопка ответа и диалог ответа на отзыв.

fun reviewNoticeTitle(item: NotificationItem): String {
  // The title is rewritten only for a `negative_review` push that carries a review with a rating;
  // every other case returns `item.title` unchanged. For example, rating 2 with a blank author
  // gives "Отзыв 2 из 5".
  val notice = item.review ?: return item.title
  if (item.type != "negative_review") return item.title
  val rating = notice.rating ?: return item.title
  val parent = notice.authorName?.trim().orEmpty()
  return if (parent.isNotEmpty()) "Отзыв $rating из 5 — $parent" else "Отзыв $rating из 5"
}

/** Строки пуша об отзыве под заголовком: факты отзыва и ответ на него. */
@Composable
fun ReviewNoticeLines(
  item: NotificationItem,
  card: ReviewCard,
  title: String,
) {
  // A negative push replaces its title with the rating, so its body text is not shown.
  if (item.type != "negative_review" && item.body.isNotBlank()) NoticeText(item.body, Neutral700)
  val parent = card.authorName?.trim().orEmpty()
  // The parent line is skipped when the title already contains the name, which `reviewNoticeTitle`
  // produces for negative pushes; callers should pass the title they actually display.
  if (parent.isNotEmpty() && !title.contains(parent)) InfoLine("Родитель", parent)
  // У негативного пуша оценка уже в заголовке.
  if (item.type != "negative_review") card.rating?.let { InfoLine("Оценка", "$it из 5") }
  card.athleteName?.trim()?.takeIf { it.isNotEmpty() }?.let { InfoLine("Ребёнок", it) }
  sessionLine(card)?.let { InfoLine("Тренировка", it) }
  card.coachName?.trim()?.takeIf { it.isNotEmpty() }?.let { InfoLine("Тренер", it) }

  // The review text is quoted and cut to four lines, so a long review cannot stretch the
  // notification.
  val text = card.text?.trim().orEmpty()
  if (text.isNotEmpty()) {
    Text(
      "«$text»",
      Modifier.padding(top = 4.dp),
      Ink,
      fontSize = 14.sp,
      lineHeight = 19.sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 4,
    )
  }
  // The header gains " · name" when the replier is known, and the quoted reply is appended only if
  // it is not blank; the whole line is capped at two lines.
  if (card.answered) {
    val reply = card.reply?.trim().orEmpty()
    val by = card.repliedByName?.trim()?.takeIf { it.isNotEmpty() }
    val head = "Ответ отправлен" + (by?.let { " · $it" } ?: "")
    Text(
      if (reply.isNotEmpty()) "$head: «$reply»" else head,
      Modifier.padding(top = 4.dp),
      Neutral700,
      fontSize = 13.sp,
      lineHeight = 17.sp,
      maxLines = 2,
      overflow = TextOverflow.Ellipsis,
    )
  }
}

@Composable
fun ReviewAnswerButton(card: ReviewCard, onClick: () -> Unit) {
  // Both variants call the same `onClick`; only the label and style show whether a reply already
  // exists.
  if (card.answered) {
    PoolButton(
      "Ответ отправлен · изменить",
      onClick,
      variant = PoolButtonVariant.Secondary,
      fullWidth = true,
    )
  } else {
    PoolButton("Ответить", onClick, fullWidth = true)
  }
}

/** Диалог чтения отзыва и ответа на него. Пока `st.card` нет, показывает загрузку. */
@Composable
fun ReviewReplyDialog(
  st: ReviewReplyState,
  onSend: (String) -> Unit,
  onClose: () -> Unit,
) {
  val card = st.card
  // The prefill comes only from an answered card, so an unanswered review or a missing card starts
  // with an empty field.
  val existing = card?.takeIf { it.answered }?.reply?.trim().orEmpty()
  // Both values are keyed by `reviewId`, so opening another review resets them, while they survive
  // recreation for the same review.
  var text by rememberSaveable(st.reviewId) { mutableStateOf(existing) }
  var touched by rememberSaveable(st.reviewId) { mutableStateOf(false) }
  // Подставляем сохранённый ответ, пока пользователь сам не начал печатать:
  // карточка отзыва может прийти позже.
  LaunchedEffect(existing) {
    if (!touched) text = existing
  }
  // Send is enabled only when the trimmed text is non-empty and differs from the saved reply. For
  // example, existing "Спасибо" and typed " Спасибо " compare equal, so Send stays disabled.
  val trimmed = text.trim()

  // Outside dismissal is ignored while sending, matching the disabled Cancel button.
  PoolDialog(
    title = "Ответ на отзыв",
    onDismiss = { if (!st.sending) onClose() },
    actions = {
      PoolButton(
        "Отмена",
        onClose,
        variant = PoolButtonVariant.Secondary,
        enabled = !st.sending,
      )
      PoolButton(
        if (st.sending) "Отправляем…" else "Отправить",
        { onSend(trimmed) },
        enabled = !st.sending && trimmed.isNotEmpty() && trimmed != existing,
      )
    },
  ) {
    // The non-filling weight lets the content shrink to the dialog's remaining height and scroll,
    // instead of pushing the actions off screen.
    Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
      // When there is no card and nothing is loading, only the error and the field are shown.
      if (card == null) {
        if (st.loading) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(
              Modifier.size(18.dp),
              color = Cyan,
              strokeWidth = 2.dp,
              trackColor = Neutral200,
            )
            Spacer(Modifier.width(10.dp))
            NoticeText("Загружаем отзыв…", color = Neutral700)
          }
        }
      } else {
        ReviewDetails(card)
      }
      // The error is shown whether or not the card has loaded, so a failed load or a failed send
      // both appear here.
      st.error?.takeIf { it.isNotBlank() }?.let { error ->
        Spacer(Modifier.height(8.dp))
        Text(
          error,
          color = Magenta700,
          fontSize = 13.5.sp,
          lineHeight = 18.sp,
        )
      }
      Spacer(Modifier.height(12.dp))
      // Any edit marks the field as touched, so a card arriving later keeps the user's text.
      PoolField(
        value = text,
        onValueChange = {
          text = it
          touched = true
        },
        label = if (existing.isNotEmpty()) "Новый ответ родителю" else "Ответ родителю",
        placeholder = "Например: спасибо, что написали. Разберёмся и перезвоним",
        singleLine = false,
        minLines = 3,
        enabled = !st.sending,
        supportingText = if (existing.isNotEmpty()) {
          "Новый ответ заменит прежний и придёт родителю ещё одним уведомлением."
        } else {
          "Ответ придёт родителю уведомлением в приложении."
        },
      )
    }
  }
}

@Composable
private fun ReviewDetails(card: ReviewCard) {
  // Ratings of 3 or lower are highlighted in `Magenta700`.
  card.rating?.let { rating ->
    Text(
      "Оценка $rating из 5",
      color = if (rating <= 3) Magenta700 else Ink,
      fontSize = 16.sp,
      lineHeight = 21.sp,
    )
    Spacer(Modifier.height(6.dp))
  }
  card.authorName?.trim()?.takeIf { it.isNotEmpty() }?.let { InfoLine("Родитель", it) }
  // Only digits reach the dial URI, while the label formats the raw value. For example, "+1 (23)
  // 45" becomes "tel:+12345".
  val phoneDigits = card.authorPhone?.filter { it.isDigit() }.orEmpty()
  if (phoneDigits.isNotEmpty()) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(Modifier.weight(1f, fill = false)) {
        InfoLine("Телефон", formatPhone(card.authorPhone))
      }
      PoolButton(
        "Позвонить",
        { openUrl("tel:+$phoneDigits") },
        variant = PoolButtonVariant.Ghost,
      )
    }
  }
  card.athleteName?.trim()?.takeIf { it.isNotEmpty() }?.let { InfoLine("Ребёнок", it) }
  sessionLine(card)?.let { InfoLine("Тренировка", it) }
  card.coachName?.trim()?.takeIf { it.isNotEmpty() }?.let { InfoLine("Тренер", it) }
  card.createdAt?.takeIf { it.isNotBlank() }?.let { InfoLine("Отзыв оставлен", formatDayTime(it)) }
  // For an escalated review, shows the formatted `escalatedAt`, or "да" when that time is missing.
  if (card.state == "escalated") {
    InfoLine("Передан владельцу", card.escalatedAt?.takeIf { it.isNotBlank() }?.let(::formatDayTime) ?: "да")
  }
  Spacer(Modifier.height(8.dp))
  val text = card.text?.trim().orEmpty()
  NoticeText(
    if (text.isNotEmpty()) "«$text»" else "Текста нет — только оценка.",
    color = if (text.isNotEmpty()) Ink else Neutral700,
  )
  // Time and replier are joined with " · ", and the line falls back to "да" when both are absent.
  if (card.answered) {
    Spacer(Modifier.height(8.dp))
    val by = card.repliedByName?.trim()?.takeIf { it.isNotEmpty() }
    val at = card.repliedAt?.takeIf { it.isNotBlank() }?.let(::formatDayTime)
    InfoLine(
      "Ответ отправлен",
      listOfNotNull(at, by).joinToString(" · ").ifEmpty { "да" },
    )
    card.reply?.trim()?.takeIf { it.isNotEmpty() }?.let {
      NoticeText("«$it»", Neutral700)
    }
  }
}

/**
 * Joins the group name and the formatted start time with ", ". It returns null when both are
 * missing, so both views skip the "Тренировка" line.
 */
private fun sessionLine(card: ReviewCard): String? {
  val parts = listOfNotNull(
    card.groupName?.trim()?.takeIf { it.isNotEmpty() },
    card.startsAt?.takeIf { it.isNotBlank() }?.let(::formatDayTime),
  )
  return parts.joinToString(", ").ifEmpty { null }
}

@Composable
private fun InfoLine(label: String, value: String) {
  Text(
    buildAnnotatedString {
      // Only the label is muted; the value keeps the `Ink` color passed to `Text`.
      withStyle(SpanStyle(color = Neutral700)) { append("$label: ") }
      append(value)
    },
    Modifier.padding(top = 2.dp),
    Ink,
    fontSize = 14.sp,
    lineHeight = 19.sp,
  )
}

/**
 * Shared body style for free text in the compact lines and in the dialog.
 */
@Composable
private fun NoticeText(text: String, color: Color) {
  Text(text, Modifier.padding(top = 3.dp), color, fontSize = 14.sp, lineHeight = 19.sp)
}
