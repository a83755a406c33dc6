package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader

/** The closures page: the list of closures, the draft of a new one, its confirm and reopen dialogs. */
@Composable
fun PoolClosuresPage(state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    LaunchedEffect(Unit) { vm.loadClosures() }
    val closures = state.closures
    if (closures == null) {
        Column(Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(SettingsPage.Closures.title, onBack = onClose)
            val failed = state.closuresFailed
            if (failed != null) {
                ErrorState("Список не загрузился", failed, vm::loadClosures)
            } else {
                Loading()
            }
        }
        // The draft and dialog state below are created only once the list has loaded.
        return
    }
    // An empty reason list from the server falls back to FALLBACK_REASONS, so the picker is never
    // empty.
    val reasons = if (closures.reasons.isEmpty()) FALLBACK_REASONS else closures.reasons
    var form by rememberDraft(ClosureForm.serializer()) { ClosureForm() }
    var confirming by rememberSaveable { mutableStateOf(false) }
    var reopening by rememberSaveable { mutableStateOf<String?>(null) }
    var pickingTime by rememberSaveable { mutableStateOf<String?>(null) }
    val spot = rememberSaveSpot()
    val ask = form.request(withMessage = false)
    // Debounced: the count is asked only once the form stops changing.
    LaunchedEffect(ask) {
        // A null request is passed on at once, so a stale count clears without waiting; only real
        // requests wait, and each new form restarts this effect and cancels the pending delay.
        if (ask != null) delay(400L)
        vm.preview(ask)
    }
    // The server's message fills the form until the admin edits it.
    LaunchedEffect(state.preview, state.previewFor) {
        val p = state.preview
        // The server text is applied only if it answers the current request and the admin has not
        // typed; the inequality check skips a needless state write.
        if (p != null && state.previewFor == ask && !form.messageEdited && form.message != p.message) {
            form = form.copy(message = p.message)
        }
    }
    // A preview counts only once it answers the current request.
    val counted = if (ask != null && state.previewFor == ask && !state.previewing) state.preview else null
    // The page counts as changed whenever the form differs from a fresh default form.
    val dirty = form != ClosureForm()
    val canClose = counted != null && form.message.isNotBlank()
    val askClose = {
        vm.clearError()
        confirming = true
    }
    val blockClose: @Composable (String) -> Unit = { block ->
        BlockSaveButton(
            spot,
            block,
            state,
            canClose,
            askClose,
            Modifier.padding(top = 12.dp),
            "Закрыть бассейн",
            "Закрываем…",
            confirms = true,
            keepsDraft = true,
        )
        if (!confirming) {
            BlockSaveError(spot, block, state)
        }
    }
    // Active means not canceled and not yet ended; everything else is listed as recent, with no
    // reopen button.
    val active = closures.items.filter { it.canceledAt == null && !passed(it.endsAt) }
    val recent = closures.items.filter { it !in active }
    SettingsPageColumn(SettingsPage.Closures.title, "информация появится на сайте", dirty, onClose, false) {
        active.forEach { closure ->
            Text(periodText(closure), color = Ink, fontSize = 14.sp)
            PoolButton("Снять закрытие", { reopening = closure.id }, PoolButtonVariant.Secondary)
        }
        PoolButton(form.fromTime ?: "С какого часа", { pickingTime = "from" }, PoolButtonVariant.Secondary)
        PoolButton(form.toTime ?: "До какого часа", { pickingTime = "to" }, PoolButtonVariant.Secondary)
        reasons.forEach { (id, title) ->
            PoolButton(title, { form = form.copy(reason = id) }, PoolButtonVariant.Secondary)
        }
        OutlinedTextField(
            value = form.message,
            onValueChange = { form = form.copy(message = it, messageEdited = true) },
            modifier = Modifier.fillMaxWidth(),
        )
        blockClose("close")
        recent.forEach { closure ->
            Text(periodText(closure), color = Ink, fontSize = 12.sp)
        }
    }
    pickingTime?.let { which ->
        TimeDialog(
            if (which == "from") "С какого часа" else "До какого часа",
            if (which == "from") form.fromTime else form.toTime,
            { t ->
                form = if (which == "from") form.copy(fromTime = t) else form.copy(toTime = t)
                pickingTime = null
            },
            { pickingTime = null },
        )
    }
    // The dialog needs a current count. While a changed form is being re-counted it hides, but
    // confirming stays true, so it comes back when the new count arrives.
    if (confirming && counted != null) {
        // "other" shows the admin's own trimmed text; an id missing from reasons shows an empty
        // title.
        val reasonTitle = if (form.reason == "other") form.reasonText.trim() else reasons[form.reason] ?: ""
        PoolDialog(
            "Закрыть бассейн?",
            { confirming = false },
            {
                PoolButton("Отмена", { confirming = false }, PoolButtonVariant.Secondary)
                PoolButton(
                    if (state.saving) "Закрываем…" else "Закрыть бассейн",
                    {
                        // Only the create call includes the message; the preview key is built with
                        // withMessage = false. If no request can be built, nothing is sent but the
                        // dialog still closes.
                        form.request(withMessage = true)?.let(vm::createClosure)
                        confirming = false
                    },
                    danger = true,
                    enabled = !state.saving,
                )
            },
        ) {
            Text(reasonTitle, color = Ink, fontSize = 14.sp)
            Text(form.message, color = Ink, fontSize = 14.sp)
        }
    }
    reopening?.let { id ->
        val closure = closures.items.firstOrNull { it.id == id }
        PoolDialog(
            "Снять закрытие?",
            { reopening = null },
            {
                PoolButton("Отмена", { reopening = null }, PoolButtonVariant.Secondary)
                PoolButton("Снять закрытие", {
                    vm.reopenClosure(id)
                    reopening = null
                })
            },
        ) {
            // The closure can be gone after a reload; then only the warning is shown, without its
            // period.
            Text(
                (closure?.let { periodText(it) + ". " } ?: "") +
                    "Закрытие уйдёт из списка, но отменённые тренировки сами не вернутся: семьям уже сказали, что их не будет. Если тренировка всё-таки состоится — верните её в «Тренировках», по одной, кнопкой «Вернуть в расписание».",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
}
