package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.data.remote.PoolClosurePreview

/** Кнопки выбора причины закрытия; выбранная подсвечена. */
@Composable
private fun FlowRowScope.reasonButtons(
    reasons: Map<String, String>,
    state: PoolSettingsState,
    form: MutableState<ClosureForm>,
) {
    // While saving, every reason button is disabled, so the choice cannot change mid-request.
    reasons.forEach { (key, title) ->
        PoolButton(
            title, { selectReason(key, form) },
            variant = if (form.value.reason == key) PoolButtonVariant.Primary
            else PoolButtonVariant.Secondary,
            enabled = !state.saving,
            compact = true,
        )
    }
}

/** Выбор причины закрытия. */
private fun selectReason(key: String, form: MutableState<ClosureForm>) {
    form.value = form.value.copy(reason = key)
}

/** Подставить готовый текст проверки как «своё сообщение». */
private fun fillMessageFromPreview(state: PoolSettingsState, form: MutableState<ClosureForm>) {
    // With no preview the message becomes empty, replacing any text already typed.
    form.value = form.value.copy(message = state.preview?.message ?: "")
}

/** Подтверждение закрытия: запрос → закрытие → сброс формы. */
private fun confirmClose(
    vm: PoolSettingsViewModel,
    form: MutableState<ClosureForm>,
    confirming: MutableState<Boolean>,
) {
    // A null request sends nothing and leaves the dialog and form as they are, so incomplete input
    // just keeps the dialog open.
    val req = form.value.request(withMessage = true) ?: return
    vm.closePool(req) {
        // The dialog closes and the form resets only when closePool invokes this callback, not as
        // soon as the request is made.
        confirming.value = false
        form.value = ClosureForm()
    }
}

/** Тело всплывающего окна: период, что случится с тренировками, уведомление. */
@Composable
private fun ColumnScope.closeDialogContent(
    reasonTitle: String,
    counted: PoolClosurePreview,
    state: PoolSettingsState,
    form: MutableState<ClosureForm>,
) {
    // Scrolling keeps the long warning and any error reachable on small screens.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        val period = form.value.periodText()
        // Lowercasing the first letter lets the title read mid-sentence after the colon, e.g.
        // "Repair" becomes "repair".
        val reason = reasonTitle.replaceFirstChar { it.lowercase() }
        Text(
            "$period: $reason.",
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            color = ink, lineHeight = 20.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Отменится тренировок: ${counted.sessions}. " +
                (if (form.value.notify) "Уведомление получат семей: ${counted.families}."
                else "Родителям уведомление не уйдёт.") +
                " На сайте появится информация, что бассейн не работает. " +
                "Отменённые тренировки сами не вернутся — если закрытие снимут, " +
                "их возвращают по одной в «Тренировках».",
            fontSize = 14.sp, color = ink, lineHeight = 19.sp,
        )
        SettingsError(state.error)
    }
}

/** Открыть бассейн снова. */
private fun reopen(vm: PoolSettingsViewModel, id: String, reopening: MutableState<String?>) {
    // The reopen prompt is cleared before the call, so it closes whatever reopenPool then does.
    reopening.value = null
    vm.reopenPool(id)
}
