package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.PoolLegalLinks
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_file_text

// The lazy list content of the documents screen.
// It lays out the header, the error, the document rows, the consent, the anketa fields,
// the contract and family fields, the source picker and the save button.

internal fun LazyListScope.buildDocumentsList(
    form: DocumentsForm, guarded: Boolean, certAthlete: Athlete?,
    sentCerts: List<Certificate>, value: (String) -> String,
    draft: PoolRequest?, returned: ReturnedRequest?,
    onClose: () -> Unit, state: State<ClientState>,
    viewModel: ClientViewModel, switchTo: MutableState<String?>,
    anketaStatus: String, missing: Int, certFor: MutableState<Athlete?>,
    childFio: String, role: String, canOpenFix: Boolean,
) {
    item {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader("Документы", form.athleteName, onClose)
        }
    }
    item { ScreenError(state.value.error) }
    // Переключатель спортсмена — только при нескольких профилях.
    if (state.value.athletes.size > 1) item {
        athleteSwitcher(form, viewModel, state, switchTo)
    }

    // Готовые документы для скачивания: договор и согласие на обработку ПДн.
    form.kinds.firstOrNull { it.key == "contract" }?.let { kind ->
        item {
            PaperRow(
                Res.drawable.ic_file_text,
                "Договор оказания спортивных услуг",
                "распечатать в двух экземплярах и принести",
            ) { viewModel.openDocument(kind) }
        }
    }
    form.kinds.firstOrNull { it.key == "consent" }?.let { kind ->
        item {
            PaperRow(
                Res.drawable.ic_file_text,
                "Согласие на обработку персональных данных",
                "подписывается вместе с договором",
            ) { viewModel.openDocument(kind) }
        }
    }
    if (guarded) {
        // Документы ведёт основной родитель; здесь только подсказка, кто именно.
        item {
            // sign is empty when mainParent is null or blank. Otherwise it becomes " — " plus the
            // name, for example " — Анна".
            val sign = certAthlete?.mainParent?.takeIf { it.isNotBlank() }?.let { " — $it" } ?: ""
            Text(
                "Договор, анкету, копии документов и согласие на съёмку ведёт основной родитель$sign. " +
                    "Справки можете отправлять и вы: их проверит администратор.",
                color = neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 8.dp),
            )
        }
    } else {
        // The anketa status and its spacer are shown only outside guarded mode.
        item { anketaStatusItem(anketaStatus, missing) }
        item { spacerItem() }
    }

    // Загрузка справки для выбранного спортсмена.
    if (certAthlete != null) item(key = "cert-upload") {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = poolScreenPadding, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Справка",
                    color = ink,
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                )
                Text(
                    "Энтеробиоз, больничный или группа здоровья — снимком или файлом.",
                    color = neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
            Spacer(Modifier.width(8.dp))
            PoolButton(
                "Загрузить справку",
                onClick = { certPickerClick(certFor, certAthlete) },
                variant = PoolButtonVariant.Secondary,
                compact = true,
            )
        }
    }
    // Последние пять отправленных справок.
    if (sentCerts.isNotEmpty()) {
        item(key = "certs") { certsHeader() }
        // Only the first five entries are shown, in the order sentCerts already has.
        sentCerts.take(5).forEach { cert ->
            item(key = "cert-${cert.id}") {
                // Without an attachmentId, open stays null and no click handler is passed to the
                // row.
                val open = cert.attachmentId?.let { id ->
                    remember(viewModel, id, cert) { { sentCertClick(viewModel, id, cert) } }
                }
                SentCertificateRow(cert, open)
            }
        }
    }
    // Согласие на съёмку — только для текущего спортсмена и не в режиме guarded.
    val athlete = state.value.athletes.firstOrNull { it.id == form.athleteId }
    if (athlete != null && !guarded) item(key = "photo-consent") {
        photoConsentItem(athlete, viewModel, state)
    }
    if (guarded) {
        item { guardedFooter() }
        // Guarded mode ends the list here, so the anketa, contract, family, source, consent, save,
        // draft and returned items and the trailing spacer are never added for it.
        return
    }
    item(key = "anketa") { anketaHeader() }
    ANKETA.forEach { field ->
        item(key = "field-${field.key}") {
            anketaFieldItem(field, childFio, viewModel, value, role)
        }
    }
    item { anketaSubheader() }
    item { anketaFooterItem(viewModel, value, role) }

    CONTRACT.forEach { field ->
        item(key = "contract-${field.key}") {
            contractFieldItem(value, field, viewModel)
        }
    }

    item { contractFooterItem(viewModel, value) }

    // Поле того родителя, кто заполняет анкету, не показываем.
    item { familyHeader() }
    FAMILY.forEach { field ->
        val hidden = (field.key == "mother" && role == "Мать") ||
            (field.key == "father" && role == "Отец")
        if (!hidden) item(key = "family-${field.key}") {
            Column(Modifier.padding(horizontal = poolScreenPadding, vertical = 7.dp)) {
                if (field.keyboard == KeyboardType.Phone) {
                    // The phone field gets only the digits of the stored value. Keying remember on
                    // viewModel and field keeps the same callback across recompositions.
                    val draftValue = phoneDigits(value(field.key)); val updatePhone = remember(viewModel, field) { { digits: String -> phoneFieldChanged(viewModel, field, digits) } }
                    PhoneField(draftValue, updatePhone, label = field.label)
                } else {
                    val draftValue = value(field.key); val updateText = remember(viewModel, field) { { text: String -> textFieldChanged(viewModel, field, text) } }
                    PoolField(
                        draftValue,
                        updateText,
                        label = field.label,
                        placeholder = field.placeholder,
                        keyboard = field.keyboard,
                    )
                }
            }
        }
    }

    // Источник — «Откуда узнали»; «Другое» раскрывает уточнение.
    item {
        val chosen = value("source_kind")
        // A blank source_kind is shown as "не выбрано".
        ExpandableRow("Откуда узнали о нас", chosen.ifBlank { "не выбрано" }) {
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                SOURCES.forEach { s ->
                    PoolButton(
                        s,
                        { sourceButtonClick(viewModel, chosen, s, value) },
                        if (chosen == s) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        compact = true,
                    )
                }
            }
        }
    }
    // The note field appears only when source_kind is exactly "Другое". It is checked again
    // outside the row, so the field gets its own list item.
    if (value("source_kind") == "Другое") item {
        Column(Modifier.padding(horizontal = poolScreenPadding, vertical = 7.dp)) {
            PoolField(
                value("source_note"),
                remember(viewModel) { { viewModel.editDocument("source_note", it) } },
                label = "Другое — что именно",
                placeholder = "подруга привела, вывеска у дома…",
            )
        }
    }


    item {
        val consent = value("consent_pd")
        Column {
            ConsentCheck(
                consent.isNotBlank(),
                consent,
                remember(viewModel, consent) { { checked: Boolean -> consentChanged(viewModel, consent, checked) } },
            )
            PoolLegalLinks(
                Modifier.padding(
                    end = poolScreenPadding,
                    bottom = 4.dp,
                ),
                poolScreenPadding + 30.dp,
            )
        }
    }
    item {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 16.dp),
        ) {
            PoolButton(
                if (form.saving) "Сохраняю…" else "Сохранить анкету",
                remember(viewModel, onClose) { { viewModel.saveDocuments(onClose) } },
                enabled = missing == 0 && !form.saving,
                wide = true,
            )
            if (missing > 0) {
                Text(
                    "Заполните пять полей анкеты — договор без неё не действует.",
                    color = neutral700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }

    // Черновик заявки и возвращённая на доработку заявка.
    if (draft != null) item { draftItem(viewModel, draft, form, state) }
    if (returned != null) item { returnedItem(returned, certAthlete, canOpenFix, form, viewModel, state) }
    item { trailingSpacer() }
}
