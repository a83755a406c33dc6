package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolLegalLinks
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.isoToShown
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.StaffDocuments

/* Поля анкеты по группам; showIf скрывает поле, пока условие не выполнено. */
private typealias DocFieldType = DocFieldKind
/**
 * The showIf checks compare against the exact option strings of parent_mode, so renaming an option
 * means changing every matching check. delivery_email needs both conditions to hold.
 */
private val DOC_GROUPS: List<Pair<String, List<DocField>>> = listOf(
    "Документ ребёнка" to listOf(
        DocField("passport", "Данные медсвидетельства", DocFieldType.Text),
    ),
    "Сведения об одном из родителей" to listOf(
        DocField("parent_mode", "Контакты для уведомлений и результатов теста здоровья", DocFieldType.Segmented, listOf("По одному из родителей", "По другим номерам")),
        DocField("parent_name", "ФИО родителя/законного представителя", DocFieldType.Text, showIf = { it["parent_mode"] == "По одному из родителей" }),
        DocField("parent_phone", "Номер телефона родителя/законного представителя", DocFieldType.Text, showIf = { it["parent_mode"] == "По одному из родителей" }),
        DocField("parent_email", "Электронная почта родителя/законного представителя", DocFieldType.Text, showIf = { it["parent_mode"] == "По одному из родителей" }),
        DocField("extra_phone", "Дополнительный номер телефона", DocFieldType.Text, showIf = { it["parent_mode"] == "По другим номерам" }),
        DocField("extra_label", "Подпишите, чей номер", DocFieldType.Text, showIf = { it["parent_mode"] == "По другим номерам" }),
        DocField("delivery_email", "Электронная почта для получения документов", DocFieldType.Text, showIf = { it["parent_mode"] == "По другим номерам" && it["delivery_radio"] == DELIVERY_OTHER_EMAIL }),
    ),
    "Заключение об отсутствии противопоказаний для занятий спортом" to listOf(
        DocField("medical_number", "Номер справки о допуске к занятиям спортом", DocFieldType.Text),
    ),
)

/** Содержимое списка экрана документов ребёнка.
 */
private fun LazyListScope.buildAthleteDocumentsContent(
    readOnly: Boolean,
    loaded: StaffDocuments,
    leave: () -> Unit,
    missing: Int,
    missingTitles: List<String>,
    values: Map<String, String>,
    model: DocumentsViewModel,
    stateDelegate: State<DocumentsUiState>,
) {
    item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                // A blank name falls back to a generic title, so the header is never empty.
                val title = loaded.athlete.name.ifBlank { "Анкета" }
                // The fallback order is the athlete's non-blank group, then a waiting request
                // shown as "заявка: …", then "без группы". An archived child shows the archive
                // date instead.
                val group = when {
                    readOnly -> "в архиве с ${formatDate(loaded.archivedAt ?: "")}"
                    else -> loaded.athlete.group?.takeIf { it.isNotBlank() }
                        ?: loaded.pendingRequest?.takeIf { it.waiting }?.let { "заявка: ${it.group}" }
                        ?: "без группы"
                }
                val saved = loaded.updatedAt?.let { "сохранена ${formatDate(it)}" }
                    ?: "данные ещё не вводились"
                ScreenHeader(
                    title = title,
                    subtitle = listOfNotNull(kidNoText(loaded.athlete.accountNo), group, saved)
                        .joinToString(" · "),
                    onBack = leave,
                    titleMaxLines = 2,
                )

                Text(
                    text = when {
                        readOnly ->
                            "Ребёнок в архиве — анкету только посмотреть и распечатать. Править её можно после «Вернуть» в карточке."
                        else ->
                            "Что бассейн уже знает — подставлено. Проверьте и допишите остальное: " +
                                "эти данные попадут во все документы."
                    },
                    color = if (readOnly) Ink else Neutral700,
                    fontSize = 13.5.sp, lineHeight = 18.sp,
                )
                // missingTitles is shown only when missing is positive, so missing is expected to
                // count the same items.
                if (missing > 0) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Для договора не хватает: " + missingTitles.joinToString(", "),
                        color = Magenta700, fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold, lineHeight = 18.sp,
                    )
                }
                // This hint appears whenever fromSibling is set, regardless of readOnly.
                if (loaded.fromSibling) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Родители и адреса взяты от старшего ребёнка — проверьте их.",
                        color = Ink, fontSize = 13.5.sp, lineHeight = 18.sp,
                    )
                }
            }
        }

        /* Группы полей-форм. */
        DOC_GROUPS.forEach { (group, fields) ->
            item(key = "kicker-$group") {
                Column(Modifier.padding(horizontal = poolScreenPadding)) {
                    SectionKicker(group)
                }
            }
            // Hiding a field only skips drawing it; its entry stays in values. Fields without
            // showIf are always shown. While parent_mode is unset, neither parent branch is shown.
            fields.filter { it.showIf?.invoke(values) ?: true }.forEach { field ->
                item(key = "field-${field.key}") {
                    FieldRow(
                        field = field,
                        value = values[field.key].orEmpty(),
                        onChange = { v -> model.edit(field.key, v) },
                        readOnly = readOnly,
                    )
                }
            }
        }

        /* Согласие; в режиме чтения переключатель недоступен. */
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding, vertical = 10.dp)) {
                ConsentRow(
                    checked = !values["consent_pd"].isNullOrBlank(),
                    note = values["consent_pd"] ?: "",
                    onToggle = remember(model) {
                        { on: Boolean -> model.edit("consent_pd", if (on) isoToShown(today()) else "") }
                    },
                    enabled = !readOnly,
                )
                PoolLegalLinks()
            }
        }

        /* Только в режиме редактирования; в архиве панель скрыта целиком. */
        if (!readOnly) {
            // Saving and the missing-field hints exist only while the form is editable.
            item { documentsFooterItem(model, missing, missingTitles, stateDelegate) }
        }

        /* Блок скачивания документов. */
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                SectionKicker("Скачать")
                Text(
                    text = when {
                        readOnly ->
                            "Договор, согласие и заявление-анкета — с тем, что сохранено в анкете. " +
                                "Квитанции у снятого нет."
                        else ->
                            "Договор, согласие и заявление-анкета заполняются введённым выше. " +
                                "Сохраните форму до печати — иначе уйдут прежние данные."
                    },
                    color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                )
                Spacer(Modifier.height(8.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    /* Договор доступен, только когда заполнены все нужные для него поля. */
                    loaded.kinds.forEach { kind ->
                        PoolButton(
                            text = kind.title,
                            onClick = remember(model, kind) { { model.openDocument(kind) } },
                            variant = PoolButtonVariant.Secondary,
                            enabled = kind.key != "contract" || missing == 0,
                        )
                    }
                }
            }
        }
        item { Spacer(Modifier.height(4.dp)) }
}
