/*
 * Composables for a child photo and video consent flow. ClientPhotoConsentPrompt reads the view
 * model's state and shows PhotoConsentDialog only while a consent request is pending, sending the
 * answer back to the view model. The dialog's buttons and dismissal stay blocked until a short
 * delay has passed and while an answer is being saved. PhotoConsentRow shows one athlete's current
 * answer and its date. It lets the user change that answer, with a refusal going through a
 * separate confirmation dialog first.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.Athlete

/** Показывает запрос согласия на съёмку, пока модель ждёт ответа по списку детей. */
@Composable
fun ClientPhotoConsentPrompt(viewModel: ClientViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so each
    // new state causes a recomposition that re-checks the pending request.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // With no pending request the composable emits nothing, so the dialog leaves the screen as
    // soon as the view model clears photoConsentAsk.
    val ask = state.photoConsentAsk ?: return
    // Only the children's names reach the dialog. Its true, false or null answer goes straight to
    // answerPhotoConsent.
    PhotoConsentDialog(ask.map { it.fullName }, state.photoConsentBusy, onAnswer = viewModel::answerPhotoConsent)
}

/**
 * Диалог-запрос согласия на съёмку детей и пересылку снимков родителям.
 * `onAnswer(null)` — ответ отложен («решу позже» или закрытие диалога).
 */
@Composable
fun PhotoConsentDialog(
    names: List<String>,
    busy: Boolean,
    onAnswer: (Boolean?) -> Unit,
) {
    // Ответить кнопками или закрыть диалог можно лишь спустя 400 мс после показа и пока ответ не записывается.
    val settled = remember { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs once per entry into composition, and remember keeps settled across
    // recompositions. Recomposing never restarts the delay; it restarts only if the dialog is
    // removed and shown again.
    LaunchedEffect(Unit) {
        delay(400)
        settled.value = true
    }
    // A single flag gates the buttons, the link and dismissal alike. For example, 200 ms after
    // display ready is false whatever busy is, and after 400 ms it is false whenever an answer is
    // being saved, so a second answer cannot go out mid-save.
    val ready = settled.value && !busy

    // One name gives the singular sentence and two names "A" and "B" give "Речь о детях: A, B." An
    // empty list also takes the plural branch and lists no names, without throwing.
    val who = if (names.size == 1) "Речь о ребёнке: ${names.first()}." else "Речь о детях: ${names.joinToString(", ")}."
    // When ready is false a dismiss request is ignored and the dialog stays open.
    PoolDialog(
        title = "Фото и видео с тренировок",
        onDismiss = { if (ready) onAnswer(null) },
    ) {
        DialogText(
            "Тренер иногда снимает детей на тренировке — как получилось упражнение, как " +
                "прошли соревнования — и присылает родителям.",
            neutral700,
        )
        Spacer(Modifier.height(6.dp))
        DialogText(
            "Что-то он пришлёт лично вам, что-то — всей группе. Групповой снимок увидят " +
                "родители остальных детей из этой же группы.",
            neutral700,
        )
        Spacer(Modifier.height(6.dp))
        DialogText(who, neutral700)

        Spacer(Modifier.height(10.dp))
        Text(
            "Снимки хранятся две недели, потом пропадают. Ответ можно поменять в любой день — в «Документах».",
            color = neutral700,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )

        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PoolButton("Не разрешаю", onClick = { onAnswer(false) }, variant = PoolButtonVariant.Secondary, enabled = ready)
            // While busy the label changes to the saving text, and the button is disabled because
            // ready is false.
            PoolButton(
                if (busy) "Записываю…" else "Разрешаю",
                onClick = { onAnswer(true) },
                enabled = ready,
            )
        }
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Gated on ready, like the buttons and dismiss.
            Text(
                "решу позже",
                modifier = Modifier
                    .clickable(enabled = ready) { onAnswer(null) }
                    .padding(6.dp),
                color = neutral700,
                fontSize = 13.sp,
                textDecoration = TextDecoration.Underline,
                lineHeight = 18.sp,
            )
        }
    }
}

/** Блок согласия на съёмку у спортсмена: статус, дата ответа и кнопки смены; отказ — через подтверждение. */
@Composable
fun PhotoConsentRow(
    athlete: Athlete,
    busy: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // Holds whether the refusal confirmation is open. It is local UI state that the consent value
    // itself does not change.
    val refusing = remember { mutableStateOf(false) }
    val consent = athlete.photoConsent
    Column(Modifier.fillMaxWidth().poolBlock()) {
        SectionKicker("Съёмка на тренировках")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The nullable Boolean maps to three tags, with null meaning the question was never
            // answered.
            when (consent) {
                true -> Tag("разрешена", RowStatus.Ok)
                false -> Tag("отказ", RowStatus.Crit)
                null -> Tag("не спрашивали", RowStatus.Info)
            }
            // The date appears only when an answer exists and the timestamp is non-blank. A null
            // consent hides any timestamp that is present.
            athlete.photoConsentAt.takeIf { consent != null && !it.isNullOrBlank() }?.let {
                Spacer(Modifier.width(8.dp))
                Text("ответ от ${formatDate(it)}", color = neutral700, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
        Text(
            "Тренер снимает детей на тренировке и присылает фото и видео родителям — лично или всей группе. " +
                "Групповой снимок увидят родители других детей из группы.",
            modifier = Modifier.padding(top = 6.dp),
            color = neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Which buttons appear depends on the consent value. Every branch that refuses only
            // sets refusing, and every branch that allows calls onChange(true) directly.
            when (consent) {
                // Отказ идёт через диалог-подтверждение, разрешение — сразу.
                true -> PoolButton("Запретить съёмку", { refusing.value = true }, PoolButtonVariant.Ghost, false, !busy, true)
                false -> PoolButton("Разрешить съёмку", { onChange(true) }, PoolButtonVariant.Ghost, false, !busy, true)
                // Ещё не ответили — обе кнопки.
                null -> {
                    PoolButton("Не разрешаю", { refusing.value = true }, PoolButtonVariant.Ghost, false, !busy, true)
                    PoolButton("Разрешаю", { onChange(true) }, PoolButtonVariant.Ghost, false, !busy, true)
                }
            }
        }
    }
    // The confirmation is composed after the Column whenever refusing is true. Dismissing it or
    // pressing cancel just resets the flag.
    if (refusing.value) {
        PoolDialog(
            title = "Не снимать на тренировках?",
            onDismiss = { refusing.value = false },
            footer = {
                PoolButton("Отмена", onClick = { refusing.value = false }, variant = PoolButtonVariant.Secondary)
                PoolButton("Не снимать", onClick = { refusing.value = false; onChange(false) })
            },
        ) {
            DialogText("${athlete.fullName} не попадёт ни на личные снимки, ни на общие.", neutral700)
            Spacer(Modifier.height(6.dp))
            DialogText("Ответ можно вернуть здесь же в любой день.", neutral700)
        }
    }
}
