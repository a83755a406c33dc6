/*
 * Shows personal-training bookings, with a dialog to create or edit manual ones and a step that
 * connects or disconnects the partner service by key. CoachPersonalScreen loads data when it
 * enters composition and lists bookings from the view model's state. It keeps the dialog's
 * ManualForm in local state, replacing it with a copy on every keystroke. Saving hands the form to
 * CoachPersonalViewModel.save and closes the dialog at once; the outcome arrives later as
 * state.message. PartnerKeyStep reads the same state to choose between the key field and the
 * disconnect button, and disconnects by calling connect with an empty key.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding

/** «Персональные тренировки»: записи из «Заботы» и ручные записи. */
@Composable
fun CoachPersonalScreen(viewModel: CoachPersonalViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    // null means the dialog is closed. ManualForm() opens it for a new record, and
    // ManualForm.of(b) opens it for editing an existing booking.
    var form by remember { mutableStateOf<ManualForm?>(null) }
    // Keyed on Unit, so load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                ScreenHeader(title = "Персональные тренировки", onBack = onBack)
                // failed holds load errors; message holds the results of connect and save.
                state.failed?.let { Text(it, color = magenta700, fontSize = 13.5.sp) }
                state.message?.let { Text(it, color = neutral700, fontSize = 13.5.sp) }
                PartnerKeyStep(viewModel)
                PoolButton("Записать вручную", { form = ManualForm() }, PoolButtonVariant.Secondary)
            }
        }
        // The key is the booking's extId, or startsAt when it has none.
        items(state.data?.bookings.orEmpty(), key = { it.extId ?: it.startsAt }) { b ->
            Column(Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 8.dp)) {
                Text("${formatDayTime(b.startsAt)}–${formatTime(b.endsAt)}", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Client name and note are joined with « · », skipping whichever is null; when
                // both are null the line is empty.
                Text(listOfNotNull(b.clientName, b.note).joinToString(" · "), color = neutral700, fontSize = 13.5.sp)
                // Only bookings flagged manual get an edit button.
                if (b.manual) PoolButton("Изменить", { form = ManualForm.of(b) }, PoolButtonVariant.Ghost)
            }
        }
    }
    // The title depends on whether the form carries an id, i.e. whether it edits an existing
    // record.
    form?.let { f ->
        PoolDialog(title = if (f.id == null) "Ручная запись" else "Изменить запись", onDismiss = { form = null }, buttons = {
            PoolButton("Отмена", { form = null }, PoolButtonVariant.Secondary)
            PoolButton("Сохранить", { viewModel.save(f); form = null }, enabled = f.start.isNotBlank() && f.end.isNotBlank())
        }) {
            PoolField(value = f.date, onValueChange = { form = f.copy(date = it) }, label = "День (ГГГГ-ММ-ДД)")
            PoolField(value = f.start, onValueChange = { form = f.copy(start = it) }, label = "Начало (ЧЧ:ММ)")
            // Editing the end also sets endTouched on the form.
            PoolField(value = f.end, onValueChange = { form = f.copy(end = it, endTouched = true) }, label = "Конец (ЧЧ:ММ)")
            PoolField(value = f.name, onValueChange = { form = f.copy(name = it) }, label = "Клиент")
            // Non-digit characters are dropped as they are typed; save treats an empty count as 1.
            PoolField(value = f.people, onValueChange = { form = f.copy(people = it.filter(Char::isDigit)) }, label = "Сколько человек")
            PoolField(value = f.phone, onValueChange = { form = f.copy(phone = it) }, label = "Телефон")
            PoolField(value = f.note, onValueChange = { form = f.copy(note = it) }, label = "Заметка")
        }
    }
}

/** Шаг подключения «Заботы»: ключ из её кабинета; подключённую можно отключить. */
@Composable
fun PartnerKeyStep(viewModel: CoachPersonalViewModel) {
    val state by viewModel.state.collectAsState()
    // The typed key lives only in this composable. It is cleared as soon as Connect is pressed,
    // whether or not the connection succeeds.
    var key by remember { mutableStateOf("") }
    var disconnecting by remember { mutableStateOf(false) }
    // Comparing with true treats a missing summary as not connected, so the key field is shown.
    if (state.summary?.connected == true) {
        Text("«Забота» подключена", color = ink, fontSize = 14.sp)
        // Disabled while a connect or disconnect call is running, which is signalled by busy.
        PoolButton("Отключить", { disconnecting = true }, PoolButtonVariant.Ghost, enabled = !state.busy)
    } else {
        PoolField(value = key, onValueChange = { key = it }, label = "Ключ из кабинета «Заботы»")
        PoolButton("Подключить", { viewModel.connect(key); key = "" }, enabled = key.isNotBlank() && !state.busy)
    }
    // Confirming calls connect with an empty string, which the view model turns into a disconnect.
    if (disconnecting) PoolDialog(title = "Отключить «Заботу»?", onDismiss = { disconnecting = false }, buttons = {
        PoolButton("Не отключать", { disconnecting = false }, PoolButtonVariant.Secondary)
        PoolButton("Отключить", { viewModel.connect(""); disconnecting = false }, danger = true)
    }, content = ComposableSingletonsCoachPersonalScreenKt.disconnectDialogBody)
}
