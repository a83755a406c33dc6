/*
 * Builds the staff screen where one athlete's questionnaire is viewed, edited and used to fill
 * printable documents. AthleteDocumentsScreen gets a DocumentsViewModel built from the pool api,
 * opens the athlete whenever athleteId changes, and renders from the model's state: a loading or
 * error placeholder, otherwise a LazyColumn filled by buildAthleteDocumentsContent. Field edits
 * travel from DocFieldRow's onChange into model.edit under the field key, the save button calls
 * model.save, and document buttons call model.openDocument, with the opened file shown in
 * FileViewer. The reference lists fix which fields exist, how they are grouped and edited, and
 * which keys the contract needs. A record with archivedAt set switches the whole screen to
 * read-only.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolLegalLinks
import ru.pelvovan.app.core.design.PoolTheme
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.cyan
import ru.pelvovan.app.core.design.divider
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.isoToShown
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.paper
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.shownToIso
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.StaffDocuments

// Reference data for the athlete document screen: customer roles, programs and
// acquisition sources, the grouped document fields, the derived set of document keys
// and the contract key pairs.

private val CUSTOMER_ROLES = listOf(
    "Мать",
    "Отец",
    "Другой законный представитель",
)

/**
 * Option labels for the "program" field; DocFieldRow stores the chosen label itself as the value,
 * so renaming an entry changes what gets saved.
 */
private val PROGRAMS = listOf(
    "плавание",
    "плавание в ластах",
    "синхронное плавание",
)

/**
 * The "Другое" entry is matched literally by the visibleIf of "source_note", so the two strings
 * must stay identical.
 */
private val SOURCES = listOf(
    "Интернет",
    "Телевидение",
    "Радио",
    "2гис",
    "Знакомые",
    "Другое",
)

/**
 * Group order and field order here are the on-screen order. Group titles become LazyColumn keys
 * "kicker-<title>" and field keys become "field-<key>", so both must be unique across the list.
 * DocFieldRow checks the flags in a fixed order: date wins over phone, phone over options, and
 * anything else is a plain text input.
 */
private val DOC_GROUPS: List<Pair<String, List<DocField>>> = listOf(
    "Ребёнок" to listOf(
        DocField("child_last_name", "Фамилия"),
        DocField("child_first_name", "Имя"),
        DocField("child_middle_name", "Отчество"),
        DocField("child_birth_date", "Дата рождения", date = true),
        DocField("child_address", "Адрес проживания", placeholder = "улица, дом, квартира"),
        DocField("school", "Место учёбы, класс"),
        DocField("child_phone", "Телефон ребёнка (если есть)", phone = true),
    ),
    "Заказчик — тот, кто подписывает" to listOf(
        DocField("customer_fio", "ФИО полностью", placeholder = "Фамилия Имя Отчество"),
        DocField("customer_status", "Кем приходится ребёнку", options = CUSTOMER_ROLES),
        DocField("customer_phone", "Телефон", phone = true),
        DocField(
            "customer_email", "Электронная почта",
            placeholder = "name@mail.ru", keyboardType = KeyboardType.Email,
        ),
        DocField(
            "passport_series", "Паспорт: серия",
            placeholder = "6900", keyboardType = KeyboardType.Number,
        ),
        DocField(
            "passport_number", "Паспорт: номер",
            placeholder = "123456", keyboardType = KeyboardType.Number,
        ),
        DocField(
            "passport_issued", "Кем и когда выдан",
            placeholder = "УМВД по Энской области, 12.03.2015",
        ),
        DocField("address_registered", "Адрес регистрации", placeholder = "как в паспорте"),
        DocField("address_actual", "Адрес фактический"),
    ),
    "Родители — для анкеты" to listOf(
        DocField("father", "Отец, ФИО"),
        DocField("father_work", "Отец: место работы, должность, телефон"),
        DocField("mother", "Мать, ФИО"),
        DocField("mother_work", "Мать: место работы, должность, телефон"),
        DocField("source_kind", "Откуда узнали о нас", options = SOURCES),
        // shown only when the source is "Другое"
        DocField(
            "source_note", "Другое — что именно",
            visibleIf = { it["source_kind"] == "Другое" },
        ),
    ),
    "Договор" to listOf(
        DocField("program", "Программа", options = PROGRAMS),
        DocField(
            "lessons_per_month", "Тренировок в месяц",
            hint = "по расписанию группы: 2 раза в неделю — 8, иначе 12",
        ),
        DocField("start_day", "Действует с: день", keyboardType = KeyboardType.Number),
        DocField("start_month", "месяц"),
        DocField("start_year", "год", keyboardType = KeyboardType.Number),
        DocField("end_day", "по: день", keyboardType = KeyboardType.Number),
        DocField("end_month", "месяц"),
        DocField("end_year", "год", keyboardType = KeyboardType.Number),
        DocField("amount", "Сумма в месяц, ₽", keyboardType = KeyboardType.Number),
    ),
)

// every field key of all groups plus the personal-data consent flag
internal val DOC_KEYS: Set<String> =
    DOC_GROUPS.flatMap { (_, fields) -> fields.map { it.key } }.toSet() + "consent_pd"

/**
 * Keys that must be non-blank before the contract button is enabled, each paired with the title
 * listed in the "не хватает" messages. For example, if only passport_number and child_birth_date
 * are blank, missing is 2 and the message reads "номер паспорта, дата рождения ребёнка".
 */
private val CONTRACT_KEYS: List<Pair<String, String>> = listOf(
    "customer_fio" to "ФИО заказчика",
    "passport_series" to "серия паспорта",
    "passport_number" to "номер паспорта",
    "passport_issued" to "кем выдан паспорт",
    "address_registered" to "адрес регистрации",
    "child_birth_date" to "дата рождения ребёнка",
)

/** Athlete questionnaire screen: loading, error, or the document list with a toast and file viewer. */
@Composable
fun AthleteDocumentsScreen(athleteId: String, onBack: () -> Unit) {
    // The composition-local pool supplies the api that the view model factory captures.
    val pool = LocalPool.current
    // The factory runs only when no model exists yet for the current ViewModelStoreOwner; later
    // recompositions reuse the same instance and its state.
    val model: DocumentsViewModel = viewModel(
        factory = viewModelFactory { initializer { DocumentsViewModel(pool.api) } },
    )
    // Lifecycle-aware collection stops while the screen is below STARTED, so state updates are not
    // drawn in the background.
    val state by model.state.collectAsStateWithLifecycle()

    // Keyed on athleteId, so recomposition with the same id does not reload, but a new id triggers
    // another open.
    LaunchedEffect(athleteId) { model.open(athleteId) }

    // Both the system back gesture and the header arrow go through this lambda, so model.close
    // always runs before onBack.
    val leave = {
        model.close()
        onBack()
    }
    PoolBackHandler(onBack = leave)

    // After athleteId changes, state can still hold the previous athlete's data until open
    // finishes; this guard hides that data by turning doc into null.
    val mine = state.athleteId == athleteId
    val doc = state.documents?.takeIf { mine }

    // Loading replaces the content only when there is nothing of this athlete's to show. If
    // loading is true but doc is present (for example during a refresh of the same athlete),
    // control falls through and the current content stays visible.
    if (state.loading || !mine) {
        if (doc == null) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding)) {
                ScreenHeader(title = "Анкета", onBack = leave)
                Loading()
            }
            return
        }
    }

    // Reached when loading has finished for this athlete but no documents arrived; the retry
    // button calls model.refresh.
    if (doc == null) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding)) {
            ScreenHeader(title = "Анкета", onBack = leave)
            ErrorState("Анкета не загрузилась", state.error, onRetry = model::refresh)
        }
        return
    }

    val values = state.values
    val readOnly = doc.archivedAt != null

    // A key counts as missing when it is absent or blank.
    val missingTitles = CONTRACT_KEYS.filter { (key, _) -> values[key].isNullOrBlank() }.map { it.second }
    // The count drives both warning texts and the contract button, which is enabled only at zero.
    val missing = missingTitles.size
    // The State wrapper keeps one identity across recompositions while its value tracks the latest
    // state, so SaveItem reads the current saving flag through state.value.
    val stateDelegate = rememberUpdatedState(state)

    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        buildAthleteDocumentsContent(readOnly, doc, leave, missing, missingTitles, values, model, stateDelegate)
        // The notice, if any, is placed after all generated items and before the bottom spacer.
        state.notice?.let { item { Text(it, Modifier.padding(horizontal = poolScreenPadding), color = ink, fontSize = 14.sp) } }
        // Extra space at the end so the last item can scroll clear of the bottom edge.
        item { Spacer(modifier = Modifier.height(120.dp)) }
    }

    // Shown whenever state.viewing is non-null; the viewer's close action calls model.closeFile,
    // which is what dismisses it.
    state.viewing?.let { file ->
        FileViewer(file = file, onClose = model::closeFile)
    }
}

@Composable
private fun LazyItemScope.DocFieldItem(
    field: DocField,
    values: Map<String, String>,
    readOnly: Boolean,
    model: DocumentsViewModel,
) {
    // Padding wrapper for one field row; an absent key is passed on as an empty string.
    Column(
        modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 7.dp),
    ) {
        // The onChange lambda is remembered per model and field, so the same instance is reused
        // across recompositions and always writes under this field's key.
        DocFieldRow(field, values[field.key].orEmpty(), readOnly, remember(model, field) { { model.edit(field.key, it) } })
    }
}

// ── сохранение ─────────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.SaveItem(model: DocumentsViewModel, missing: Int, missingTitles: List<String>, state: State<DocumentsState>) {
    // Save panel: the button disables itself and changes its label while saving is true, which
    // blocks a second save until the first finishes.
    Column(
        modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 10.dp),
    ) {
        PoolButton(
            text = if (state.value.saving) "Сохраняю…" else "Сохранить анкету",
            onClick = model::save,
            enabled = !state.value.saving,
            fullWidth = true,
        )
        // plural picks one of the three word forms for the count, and the titles follow
        // CONTRACT_KEYS order.
        if (missing > 0) {
            Text(
                text = "Для договора не хватает ${plural(missing, "поля", "полей", "полей")}: ${missingTitles.joinToString(", ")}.",
                modifier = Modifier.padding(top = 8.dp),
                color = neutral700, fontSize = 13.sp, lineHeight = 18.sp,
            )
        }
    }
}

// Row for a single document field, choosing between read-only text,
// a fixed note, a date input, a phone input, a set of option buttons, or a plain text input.
@Composable
private fun DocFieldRow(
    field: DocField,
    value: String,
    readOnly: Boolean,
    onChange: (String) -> Unit,
) {
    // Read-only takes precedence over every other field kind, so archived records show only label
    // and value pairs; a blank value is shown as a dash.
    if (readOnly) {
        Column {
            Text(
                field.label,
                color = ink.copy(alpha = 0.7f), fontSize = 12.sp, lineHeight = 15.sp,
                modifier = Modifier.padding(bottom = 3.dp),
            )
            Text(value.ifBlank { "—" }, color = ink, fontSize = 16.sp, lineHeight = 21.sp)
        }
        return
    }
    // Поле-константа: без возможности изменения, но со значением и пояснением.
    field.fixedNote?.let { note ->
        Column {
            Text(
                field.label,
                color = ink.copy(alpha = 0.7f), fontSize = 12.sp, lineHeight = 15.sp,
                modifier = Modifier.padding(bottom = 3.dp),
            )
            Text(value.ifBlank { "—" }, color = ink, fontSize = 16.sp, lineHeight = 21.sp)
            // The note line is added under the value, which cannot be edited here.
            Text(note, color = ink.copy(alpha = 0.6f), fontSize = 12.5.sp, lineHeight = 16.sp)
        }
        return
    }
    when {
        // Values are stored in the shown date format while DateField works with ISO strings, so
        // the value is converted on the way in and back on every change.
        field.date -> DateField(
            value = shownToIso(value),
            onChange = { onChange(isoToShown(it)) },
            label = field.label,
        )
        field.phone -> {
            // The stored value may be formatted, so only its digits are handed to the input.
            val digits = phoneDigits(value)
            // Exactly ten entered digits are stored formatted with a leading 7, so 9161234567
            // becomes formatPhone("79161234567"); any other length is stored as raw digits, which
            // phoneDigits reads back unchanged.
            PhoneField(
                value = digits,
                onValueChange = { d ->
                    onChange(if (d.length == 10) formatPhone("7$d") else d)
                },
                label = field.label,
            )
        }
        // Single choice: tapping the selected option stores "" and clears it, while tapping
        // another option stores that option's label.
        field.options != null -> Column {
            Text(
                field.label,
                color = ink.copy(alpha = 0.7f), fontSize = 12.sp, lineHeight = 15.sp,
                modifier = Modifier.padding(bottom = 5.dp),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                field.options.forEach { opt ->
                    val on = value == opt
                    PoolButton(
                        label = opt,
                        onClick = { onChange(if (on) "" else opt) },
                        variant = if (on) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        compact = true,
                    )
                }
            }
        }
        else -> PoolField(
            value = value,
            onValueChange = onChange,
            label = field.label,
            placeholder = field.placeholder.ifBlank { null },
            keyboardType = field.keyboardType,
        )
    }
}

/** Чекбокс согласия на обработку персональных данных с необязательной заметкой. */
@Composable
private fun ConsentRow(checked: Boolean, note: String, onToggle: (Boolean) -> Unit, enabled: Boolean = true) {
    // One shape is used for both the clip and the border, so the fill and the outline have
    // matching corners.
    val shape = RoundedCornerShape(poolCornerSmall)
    // The whole row toggles the flag; with enabled false the click handler is inactive and the row
    // only shows the current state.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(enabled = enabled) { onToggle(!checked) },
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier.padding(top = 2.dp).size(18.dp).clip(shape)
                .background(if (checked) cyan else Color.Transparent)
                .border(1.5.dp, if (checked) cyan else divider, shape),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) Text("✓", color = paper, fontSize = 12.sp, lineHeight = 14.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "Согласие на обработку персональных данных получено",
                color = ink, fontSize = 15.sp, lineHeight = 20.sp,
            )
            // The stored value appears after "отмечено" only when the flag is on and non-blank;
            // otherwise the row explains why consent matters.
            Text(
                if (checked && note.isNotBlank()) "отмечено $note"
                else "без него бассейн не вправе хранить паспорт и адреса",
                color = neutral700, fontSize = 13.sp, lineHeight = 17.sp,
            )
        }
    }
}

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
    stateDelegate: State<DocumentsState>,
) {
    // Header item: title, a subtitle joined from non-null parts, an instruction text, and optional
    // warnings about missing contract fields and data copied from a sibling.
    item {
            Column(Modifier.padding(horizontal = poolScreenPadding)) {
                val title = loaded.athlete.name.ifBlank { "Анкета" }
                // Archived records show the archive date. Otherwise the athlete's non-blank group
                // is used, then the group of a pending request that is still waiting, and only
                // then "без группы".
                val group = when {
                    readOnly -> "в архиве с ${formatDate(loaded.archivedAt ?: "")}"
                    else -> loaded.athlete.group?.takeIf { it.isNotBlank() }
                        ?: loaded.pendingRequest?.takeIf { it.waiting }?.let { "заявка: ${it.group}" }
                        ?: "без группы"
                }
                // updatedAt being null means the questionnaire has never been saved.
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
                if (missing > 0) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Для договора не хватает: " + missingTitles.joinToString(", "),
                        color = Magenta700, fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold, lineHeight = 18.sp,
                    )
                }
                // Data taken from an older sibling is flagged so staff check parents and addresses
                // before saving.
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
            // The filter is re-run with the current values, so "source_note" appears as soon as
            // source_kind becomes "Другое" and disappears when it changes; fields without
            // visibleIf are always shown.
            fields.filter { it.visibleIf?.invoke(values) ?: true }.forEach { field ->
                item(key = "field-${field.key}") {
                    DocFieldItem(field, values, readOnly, model)
                }
            }
        }

        /* Согласие; в режиме чтения переключатель недоступен. */
        item {
            Column(Modifier.padding(horizontal = poolScreenPadding, vertical = 10.dp)) {
                // Consent is stored as today's date in the shown format, so any non-blank value
                // counts as checked and the date is what the note displays; unchecking stores "".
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
            // It reads saving through the State wrapper so the button reflects the current save
            // progress.
            item { SaveItem(model, missing, missingTitles, stateDelegate) }
        }

        /* Блок скачивания документов. */
        item {
            // Download block: one button for each document kind the server returned, with an
            // explanation that depends on read-only mode.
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
                // Each button's click lambda is remembered per model and kind. Only the kind keyed
                // "contract" depends on missing; every other kind stays enabled even in read-only
                // mode.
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
        // A small gap after the download block, placed before the items the screen appends.
        item { Spacer(Modifier.height(4.dp)) }
}
