package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.isoToShown
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.PoolRequest

@Composable
private fun programSection(viewModel: ClientViewModel, value: (String) -> String?) {
    Column(Modifier.padding(horizontal = poolScreenPadding, vertical = 7.dp)) {
        Text(
            "Программа",
            color = ink.copy(alpha = 0.7f),
            fontSize = 12.sp,
            lineHeight = 15.sp,
            modifier = Modifier.padding(bottom = 5.dp),
        )
        PoolSegment(
            options = PROGRAMS,
            selected = PROGRAMS.firstOrNull { it == value("program") },
            label = { it },
            onSelect = { viewModel.editDocument("program", it) },
        )
    }
}

private fun ClientViewModel.onPhoneEdited(field: AnketaField, digits: String) {
    // The field stores the result of phoneStored, not the raw digits typed.
    editDocument(field.key, phoneStored(digits))
}

private fun ClientViewModel.onTextEdited(field: AnketaField, value: String) {
    editDocument(field.key, value)
}

// Picking the already chosen source clears it; the note is kept only for "Другое".
private fun ClientViewModel.onSourceChanged(chosen: String, source: String, value: (String) -> String, ) {
    editDocuments(
        mapOf(
            "source_kind" to if (chosen == source) "" else source,
            "source_note" to
                if (source != "Другое" || chosen == source) "" else value("source_note"),
        )
    )
}

private fun ClientViewModel.onConsentEdited(consent: String, on: Boolean) {
    // Turning consent on keeps any date already stored and only stamps today's date, passed
    // through isoToShown, when the value is blank. Turning it off stores an empty string.
    editDocument(
        "consent_pd",
        if (on) consent.ifBlank { isoToShown(today()) } else "",
    )
}

@Composable
private fun submitSection(
    viewModel: ClientViewModel,
    draft: PoolRequest?,
    form: DocumentsForm,
    state: State<ClientState>,
) {
    Column(Modifier.padding(horizontal = poolScreenPadding, vertical = 8.dp)) {
        SectionKicker("Заявка не отправлена")
        Text(
            "Администратор увидит её, когда анкета заполнена: ФИО заказчика, паспорт, " +
                "кем выдан, адрес регистрации и дата рождения ребёнка.",
            color = neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        PoolButton(
            "Отправить заявку",
            onClick = { viewModel.submit(draft) },
            enabled = !state.value.busy && !form.saving,
            fullWidth = true,
        )
    }
}
