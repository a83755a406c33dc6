/*
 * Renders the documents screen for one athlete as a single lazy list: downloadable papers,
 * certificate upload and history, photo consent, and the editable anketa with its contract,
 * family, source and consent sections. ClientDocumentsScreen reads ClientState and derives the
 * pieces the list needs: a key lookup over the form values, the child's full name, how many
 * required fields are missing and the anketa status line. It then hands them to
 * buildDocumentsList, which emits items in a fixed order that the scroll index in
 * ClientDocumentsScreen depends on. Every edit goes back through ClientViewModel.editDocument or
 * editDocuments. Screen-local MutableState holders for the certificate dialog and the pending
 * athlete switch are shared between the list items and the dialogs drawn after the list.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolLegalLinks
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.cyan
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.divider
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.isoToShown
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.paper
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.shownToIso
import ru.pelvovan.app.core.design.success500
import ru.pelvovan.app.core.design.surface300
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_file_text
import ru.pelvovan.app.resources.ic_notebook

/**
 * Used both to cap the sent-certificate rows in buildDocumentsList and to count those rows in
 * anketaIndex, so the two stay in step only while both read this constant.
 */
private const val CERTS_SHOWN = 5

/**
 * The required anketa fields: missing is counted over exactly these keys, and the save button
 * stays disabled until none of them is blank. The keys index DocumentsForm.values, and several of
 * them get a special widget in DocumentFieldItem.
 */
private val ANKETA = listOf(
    AnketaField("child_fio", "ФИО ребёнка", "Фамилия Имя Отчество"),
    AnketaField("child_birth_date", "Дата рождения", "12.03.2020"),
    AnketaField("customer_fio", "ФИО родителя", "Фамилия Имя Отчество"),
    AnketaField("customer_phone", "Телефон родителя", "+7 900 000-00-00", KeyboardType.Phone),
    AnketaField("address_actual", "Адрес", "улица, дом, квартира"),
)

/**
 * Contract fields, edited through anketaFieldItem, which filters the passport and e-mail input by
 * key before storing it.
 */
private val CONTRACT = listOf(
    AnketaField("passport_series", "Паспорт: серия", "6900", KeyboardType.Number),
    AnketaField("passport_number", "Паспорт: номер", "123456", KeyboardType.Number),
    AnketaField("passport_issued", "Кем и когда выдан", "УМВД по Энской области, 12.03.2015"),
    AnketaField("address_registered", "Адрес регистрации", "как в паспорте"),
    AnketaField("customer_email", "Электронная почта", "client@mail.example", KeyboardType.Email),
)

/**
 * Family fields; the mother and father rows are left out of the list when customer_status names
 * that same parent, and the Phone keyboard type switches a row to PhoneField.
 */
private val FAMILY = listOf(
    AnketaField("school", "Место учёбы, класс", "школа 12, 3 «б»"),
    AnketaField("child_phone", "Телефон ребёнка (если есть)", "+7 900 000-00-00", KeyboardType.Phone),
    AnketaField("father", "Отец, ФИО", "Фамилия Имя Отчество"),
    AnketaField("father_work", "Отец: место работы, должность, телефон", "—"),
    AnketaField("mother", "Мать, ФИО", "Фамилия Имя Отчество"),
    AnketaField("mother_work", "Мать: место работы, должность, телефон", "—"),
)

/**
 * These strings are stored as customer_status and compared literally in DocumentFieldItem,
 * customerRoleChosen and the FAMILY filter, so changing a label here changes the stored value and
 * those matches.
 */
private val CUSTOMER_ROLES = listOf("Мать", "Отец", "Другой законный представитель")
private val PROGRAMS = listOf("плавание", "плавание в ластах", "синхронное плавание")
/**
 * "Другое" is matched literally in onSourceChanged and in the list, where it reveals the
 * source_note field.
 */
private val SOURCES = listOf("Интернет", "Телевидение", "Радио", "2гис", "Знакомые", "Другое")

/**
 * Shortens a stored program name for display; any value not listed, including an empty one, falls
 * back to "плавание".
 */
fun programLabel(program: String): String = when (program) {
    "плавание в ластах" -> "в ластах"
    "синхронное плавание" -> "синхронное"
    else -> "плавание"
}

/** Телефон в виде `+7-XXX-XXX-XX-XX`; неполные группы отбрасываются. */
private fun phoneStored(digits: String): String {
    // An empty digit string stores an empty value instead of a bare "+7".
    if (digits.isEmpty()) return ""
    // Splits the digits at 3/3/2/2; digits past the tenth are ignored. For example "9001234567"
    // gives "+7-900-123-45-67" and "90012" gives "+7-900-12", because only groups left empty are
    // dropped.
    val groups = listOf(
        digits.take(3),
        digits.drop(3).take(3),
        digits.drop(6).take(2),
        digits.drop(8).take(2),
    )
    return "+7" + groups.filter { it.isNotEmpty() }.joinToString("") { "-$it" }
}

@Composable
fun ClientDocumentsScreen(
    viewModel: ClientViewModel,
    onClose: () -> Unit,
    canOpenFix: Boolean = true,
) {
  // The State object itself is kept so that list items and click handlers can read state.value
  // later, at click time, and not only the snapshot taken during this composition.
  val clientState = viewModel.state.collectAsStateWithLifecycle()
  val state by clientState
  // With no documents form the screen draws nothing and returns before PoolBackHandler, so back is
  // not intercepted in that case.
  val form = state.documents ?: return
  PoolBackHandler(onBack = onClose)
  // Both holders are remembered before the loading check below, so a pending switch or an open
  // certificate dialog survives a loading pass.
  val switchToState = remember { mutableStateOf<Athlete?>(null) }
  var switchTo by switchToState
  val certForState = remember { mutableStateOf<Athlete?>(null) }
  var certFor by certForState
  // Once the view model reports the file as sent, this closes the certificate dialog and
  // acknowledges the flag through sendingSeen. The effect restarts only when fileSent changes.
  LaunchedEffect(state.fileSent) {
    if (state.fileSent) {
      certFor = null
      viewModel.sendingSeen()
    }
  }
  if (form.loading) {
    Loading()
    return
  }
  // Remembered per form instance, so a new form yields a new lookup, and items keyed on it see the
  // change; missing keys read as "".
  val value: (String) -> String = remember(form) { { key: String -> form.values[key] ?: "" } }
  // Falls back to joining the separate name parts when child_fio is blank, skipping blank ones:
  // last "Иванов", first "Пётр" and an empty middle name give "Иванов Пётр".
  val childFio =
    value("child_fio").ifBlank {
      listOf("child_last_name", "child_first_name", "child_middle_name")
        .map { value(it).trim() }
        .filter { it.isNotBlank() }
        .joinToString(" ")
    }
  // child_fio counts as filled when the derived name is non-blank, so a form holding only the
  // split name parts is not reported as missing it.
  val filled: (String) -> Boolean =
    remember(childFio, value) {
      { key: String ->
        if (key == "child_fio") childFio.isNotBlank() else value(key).isNotBlank()
      }
    }
  // Ranges from 0 to ANKETA.size, which is five. It drives both the status text and whether saving
  // is allowed.
  val missing = ANKETA.count { !filled(it.key) }
  val savedOn = form.updatedAt?.takeIf { it.isNotBlank() }?.let { savedOnText(it) }
  // The branches are checked in order, so savedNow wins even while fields are still missing.
  val anketaStatus =
    when {
      form.savedNow -> "сохранена сегодня"
      missing == 0 -> "заполнена" + (savedOn?.let { " · сохранено $it" } ?: "")
      else -> "не заполнена: " + plural(missing, "поле", "поля", "полей") + " пусты"
    }
  val role = value("customer_status")
  // The first draft request belonging to this athlete; the submit section is shown only when one
  // exists.
  val draft = state.requests.firstOrNull { it.status == "draft" && it.athleteId == form.athleteId }
  val returned = returnedOf(state, form.athleteId)
  val sentCerts = state.info[form.athleteId]?.certificates.orEmpty()
  // Looked up by the form's athlete id; when the athlete is absent from state.athletes, the upload
  // row and photo consent are skipped.
  val certAthlete = state.athletes.firstOrNull { it.id == form.athleteId }
  val guarded = form.guarded
  // Position of the anketa card, counted from the items placed before it in the list
  val anketaIndex =
    (if (state.athletes.size > 1) 1 else 0) + 2 +
      (if (form.kinds.any { it.key == "contract" }) 1 else 0) +
      (if (form.kinds.any { it.key == "consent" }) 1 else 0) + 2 +
      (if (certAthlete != null) 1 else 0) +
      (if (sentCerts.isNotEmpty()) sentCerts.take(CERTS_SHOWN).size + 1 else 0) +
      (if (certAthlete != null) 1 else 0)
  // The initial index only applies when the list state is first created; the effect below scrolls
  // the list again when the athlete or the flag changes.
  val listState = rememberLazyListState(if (form.jumpToAnketa) anketaIndex else 0)
  // Runs again for a new athlete or flag value, then reports the jump through anketaShown after
  // scrolling.
  LaunchedEffect(form.athleteId, form.jumpToAnketa) {
    if (!form.jumpToAnketa) return@LaunchedEffect
    listState.scrollToItem(anketaIndex)
    viewModel.anketaShown()
  }
  LazyColumn(modifier = Modifier.fillMaxWidth(), state = listState) {
    buildDocumentsList(
      form,
      guarded,
      certAthlete,
      sentCerts,
      value,
      draft,
      returned,
      onClose,
      clientState,
      viewModel,
      switchToState,
      anketaStatus,
      missing,
      certForState,
      childFio,
      role,
      canOpenFix,
    )
  }
  // A non-null certFor opens the upload dialog for that child. certRequired == false selects the
  // clearance kind, and both true and null select enterobiasis.
  certFor?.let { child ->
    CertificateDialog(
      if (child.certRequired == false) CertKind.CLEARANCE else CertKind.ENTEROBIASIS,
      child.fullName,
      state.sendingFile,
      state.certEstimate,
      state.infoOf(child).certificates,
      { from, to -> estimateCertificate(viewModel, child, from, to) },
      { key, from, to, file -> viewModel.uploadCertificateFile(child, key, from, to, file) },
      { clearCertificateEstimate(viewModel, certForState) },
    )
  }
  // Set only by athletesItem, when a different athlete is picked while the form has unsaved edits;
  // dismissing the dialog drops the pending switch.
  switchTo?.let { picked ->
    PoolDialog(
      "Сохранить анкету перед переключением?",
      { switchTo = null },
      {
        FlowRow(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          documentsFlowRowActions(viewModel, picked, form, switchToState)
        }
      },
    ) {
      DialogText(
        "Вы перешли на " + picked.firstName +
          ", а в анкете есть несохранённые правки. Без сохранения они пропадут.",
        neutral700,
      )
    }
  }
  // The report dialog shows the normal lines first, then the warnings in magenta. With weight(fill
  // = false) and its own scroll, a long report scrolls inside the dialog without forcing it to
  // full height.
  form.savedReport?.let { report ->
    PoolDialog(
      "Анкета сохранена",
      viewModel::dismissSavedReport,
      { PoolButton("Понятно", viewModel::dismissSavedReport) },
    ) {
      Column(
        modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        report.lines.forEach { DialogText(it) }
        report.warnings.forEach { DialogText(it, magenta700) }
      }
    }
  }
  SecondParentAskHost(viewModel, state)
  // Any file set in state.viewing is shown on top of the screen until closeFile clears it.
  state.viewing?.let { file -> FileViewer(file, viewModel::closeFile) }
}

@Composable
private fun LazyItemScope.athletesItem(
    form: DocumentsForm,
    viewModel: ClientViewModel,
    state: State<ClientState>,
    switchTo: MutableState<Athlete?>,
) {
    // Picking the athlete that is already open does nothing.
    Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 4.dp)) {
        val athletes = state.value.athletes
        val active = athletes.find { it.id == form.athleteId }
        PoolSegment(
            athletes,
            active,
            { it.firstName },
            { athlete ->
                if (athlete.id != form.athleteId) {
                    // При несохранённых правках в анкете только запоминаем выбранного ребёнка,
                    // а не открываем его документы сразу.
                    if (form.dirty) switchTo.value = athlete
                    else viewModel.openDocuments(athlete)
                }
            },
        )
    }
}

@Composable
private fun LazyItemScope.anketaItem(anketaStatus: String, missingCount: Int) {
    PaperRow(
        icon = Res.drawable.ic_notebook,
        title = "Анкета",
        status = anketaStatus,
        statusBad = missingCount > 0,
        onOpen = null,
    )
}

@Composable
private fun LazyItemScope.photoConsentItem(
    item: Athlete,
    viewModel: ClientViewModel,
    state: State<ClientState>,
) {
    val s by state
    // The busy flag is passed through so that the row can reflect an update in progress.
    PhotoConsentRow(
        item,
        s.photoConsentBusy,
        { consent -> viewModel.setPhotoConsent(item, consent) },
    )
}

// One document field as a list item: the input widget is picked by the field key,
// and each edit is stored through the view model.
@Composable
private fun LazyItemScope.DocumentFieldItem(
    field: AnketaField,
    role: String,
    value: (String) -> String,
    childFio: String,
    viewModel: ClientViewModel,
) {
    Column(
        Modifier
            .padding(horizontal = poolScreenPadding, vertical = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Phone and birth date are converted both ways: the phone is shown as bare digits and
        // stored as "+7-…", and the date is stored in display form while DateField works in ISO.
        when (field.key) {
            "customer_phone" -> PhoneField(
                phoneDigits(value(field.key).removePrefix("+7")),
                { digits -> viewModel.editDocument(field.key, phoneStored(digits)) },
                label = field.label,
            )
            "child_birth_date" -> DateField(
                shownToIso(value(field.key)),
                {
                    viewModel.editDocument(field.key, isoToShown(it))
                },
                label = field.label,
            )
            "customer_fio" -> PoolField(
                value(field.key),
                { fio ->
                    viewModel.editDocuments(
                        mapOf("customer_fio" to fio) +
                            when (role) {
                                "Мать" -> mapOf("mother" to fio)
                                "Отец" -> mapOf("father" to fio)
                                else -> emptyMap()
                            }
                    )
                },
                field.label,
                field.placeholder,
            )
            "child_fio" -> PoolField(
                childFio,
                { fio ->
                    val parts = fio.trim().split(' ').filter { it.isNotBlank() }
                    viewModel.editDocuments(
                        mapOf(
                            "child_fio" to fio,
                            "child_last_name" to parts.getOrElse(0) { "" },
                            "child_first_name" to parts.getOrElse(1) { "" },
                            "child_middle_name" to parts.drop(2).joinToString(" "),
                        )
                    )
                },
                field.label,
                field.placeholder,
            )
            else -> PoolField(
                value(field.key),
                { viewModel.editDocument(field.key, it) },
                field.label,
                field.placeholder,
                keyboard = field.keyboard,
            )
        }
    }
}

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

/**
 * Same phone conversion as customer_phone, used here for the family phone rows.
 */
private fun ClientViewModel.onPhoneEdited(field: AnketaField, digits: String) {
    editDocument(field.key, phoneStored(digits))
}

private fun ClientViewModel.onTextEdited(field: AnketaField, value: String) {
    editDocument(field.key, value)
}

// Picking the already chosen source clears it; the note is kept only for "Другое".
private fun ClientViewModel.onSourceChanged(chosen: String, source: String, value: (String) -> String, ) {
    // Re-picking the chosen source stores "" for both keys. Picking "Другое" keeps the current
    // note, and any other source clears it.
    editDocuments(
        mapOf(
            "source_kind" to if (chosen == source) "" else source,
            "source_note" to
                if (source != "Другое" || chosen == source) "" else value("source_note"),
        )
    )
}

private fun ClientViewModel.onConsentEdited(consent: String, on: Boolean) {
    // Turning consent on keeps an existing date and otherwise stamps today in display form;
    // turning it off clears it, and the cleared state means "not consented".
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
        // Disabled while the view model is busy or the form is saving, which prevents a second
        // submit during either.
        PoolButton(
            "Отправить заявку",
            onClick = { viewModel.submit(draft) },
            enabled = !state.value.busy && !form.saving,
            fullWidth = true,
        )
    }
}

@Composable
private fun ConsentCheck(checked: Boolean, date: String, onToggle: (Boolean) -> Unit) {
    // The whole row toggles, so the small box needs no click handler of its own.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onToggle(!checked) }.padding(horizontal = poolScreenPadding, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        val box = RoundedCornerShape(poolCornerSmall)
        Box(
            modifier = Modifier
                .padding(top = 2.dp).size(18.dp).clip(box)
                .then(if (checked) Modifier.background(cyan) else Modifier.border(1.5.dp, divider, box)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Check mark drawn as two strokes
            if (checked) Canvas(Modifier.fillMaxSize()) {
                // The tick's points are fractions of the box size, so it scales with the 18.dp
                // box.
                val stroke = 2.dp.toPx()
                drawLine(paper, Offset(size.width * 0.24f, size.height * 0.52f), Offset(size.width * 0.44f, size.height * 0.72f), stroke, cap = StrokeCap.Round)
                drawLine(paper, Offset(size.width * 0.44f, size.height * 0.72f), Offset(size.width * 0.76f, size.height * 0.30f), stroke, cap = StrokeCap.Round)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Согласен на обработку персональных данных — своих и ребёнка", color = ink, fontSize = 14.5.sp, lineHeight = 20.sp)
            // The consent date is named in the hint only when the box is checked and a date is
            // stored.
            val hint = if (checked && date.isNotBlank())
                "Отмечено $date. Бассейн хранит данные, чтобы вести договор, справки и посещаемость." else
                "Бассейн хранит данные, чтобы вести договор, справки и посещаемость."
            Text(hint, color = neutral700, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp))
        }
    }
}

/**
 * Unknown kinds get the generic "Справка" title.
 */
private fun certKindName(kind: String): String = when (kind) {
    "enterobiasis" -> "Соскоб на энтеробиоз"
    "clearance" -> "Справка о группе здоровья"
    "sick_leave" -> "Больничный"
    else -> "Справка"
}

private fun certTitle(cert: Certificate): String {
    val name = certKindName(cert.kind)
    // Only a sick leave with a non-blank absentFrom gets a period; every other certificate returns
    // just its kind name. With only a start date the title is "Больничный за <start>", and an end
    // date adds " — <end>".
    val from = cert.absentFrom?.takeIf { cert.kind == "sick_leave" && it.isNotBlank() } ?: return name
    val to = cert.absentTo?.takeIf { it.isNotBlank() }?.let { " — ${formatDate(it)}" }.orEmpty()
    return "$name за ${formatDate(from)}$to"
}

/**
 * Any status other than approved or rejected, including unknown ones, is shown as waiting for
 * review.
 */
private fun certStatusTag(status: String): Pair<String, RowStatus> = when (status) {
    "approved" -> "принята" to RowStatus.Ok
    "rejected" -> "отклонена" to RowStatus.Crit
    else -> "на проверке" to RowStatus.Wait
}

// One sent certificate row: its title, status tag, dates, review note and an optional open button.
@Composable
private fun SentCertificateRow(cert: Certificate, onOpen: (() -> Unit)?) {
    val (label, style) = certStatusTag(cert.status)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .poolBlock(),
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                certTitle(cert),
                color = ink,
                fontSize = 14.5.sp,
                lineHeight = 19.sp,
            )
            Row(
                modifier = Modifier.padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Tag(label, style)
                cert.createdAt?.takeIf { it.isNotBlank() }?.let { sent ->
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "отправлена ${formatDate(sent)}",
                        color = neutral700,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
            // The validity date is shown only for accepted certificates, and the review note only
            // for rejected ones, each only when non-blank.
            if (cert.status == "approved") {
                cert.validTo?.takeIf { it.isNotBlank() }?.let { until ->
                    Text(
                        "действует до ${formatDate(until)}",
                        color = neutral700,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
            if (cert.status == "rejected") {
                cert.reviewNote?.takeIf { it.isNotBlank() }?.let { note ->
                    Text(
                        "«$note»",
                        color = magenta700,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
        // The open button appears only when the caller passes a handler, which the list does only
        // for certificates with an attachment id.
        if (onOpen != null) {
            Spacer(Modifier.width(8.dp))
            PoolButton("Открыть", onClick = onOpen, variant = PoolButtonVariant.Ghost, compact = true)
        }
    }
}

// The private composable that draws one document row: an icon, a title with
// a status line, and an optional download button.
@Composable
private fun PaperRow(
    icon: DrawableResource,
    title: String,
    status: String,
    statusBad: Boolean = false,
    onOpen: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().poolBlock(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(26.dp), tint = cyan700)
        Spacer(Modifier.width(12.dp))
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            Text(status, color = if (statusBad) magenta700 else neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        }
        // The download button is left out when onOpen is null.
        if (onOpen != null) {
            Spacer(Modifier.width(8.dp))
            PoolButton("Скачать", onOpen, PoolButtonVariant.Ghost, compact = true)
        }
    }
}

// The lazy list content of the documents screen.
// It lays out the header, the error, the document rows, the consent, the anketa fields,
// the contract and family fields, the source picker and the save button.

internal fun LazyListScope.buildDocumentsList(
    form: DocumentsForm, guarded: Boolean, certAthlete: Athlete?,
    sentCerts: List<Certificate>, value: (String) -> String,
    draft: PoolRequest?, returned: ReturnedRequest?,
    onClose: () -> Unit, state: State<ClientState>,
    viewModel: ClientViewModel, switchTo: MutableState<Athlete?>,
    anketaStatus: String, missing: Int, certFor: MutableState<Athlete?>,
    childFio: String, role: String, canOpenFix: Boolean,
) {
    // Item order here must stay in line with anketaIndex in ClientDocumentsScreen; stable keys are
    // given to the items whose presence varies, such as certificates and fields.
    item {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            ScreenHeader("Документы", form.athleteName, onClose)
        }
    }
    item { ScreenError(state.value.error) }
    // Переключатель спортсмена — только при нескольких профилях.
    if (state.value.athletes.size > 1) item {
        athletesItem(form, viewModel, state, switchTo)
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
            // Adds the main parent's name after a dash only when it is non-blank.
            val sign = certAthlete?.mainParent?.takeIf { it.isNotBlank() }?.let { " — $it" } ?: ""
            Text(
                "Договор, анкету, копии документов и согласие на съёмку ведёт основной родитель$sign. " +
                    "Справки можете отправлять и вы: их проверит администратор.",
                color = neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 8.dp),
            )
        }
    } else {
        item { anketaItem(anketaStatus, missing) }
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
        sentCerts.take(CERTS_SHOWN).forEach { cert ->
            item(key = "cert-${cert.id}") {
                // Only certificates with an attachment get an open handler, remembered per view
                // model, id and certificate.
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
    // In guarded mode the list ends here, so none of the editable sections below are emitted.
    if (guarded) {
        item { guardedFooter() }
        return
    }
    item(key = "anketa") { anketaHeader() }
    ANKETA.forEach { field ->
        item(key = "field-${field.key}") {
            DocumentFieldItem(field, role, value, childFio, viewModel)
        }
    }
    item { anketaSubheader() }
    item { anketaFooterItem(viewModel, value, role) }

    CONTRACT.forEach { field ->
        item(key = "contract-${field.key}") {
            anketaFieldItem(value, field, viewModel)
        }
    }

    item { programSection(viewModel, value) }

    // Поле того родителя, кто заполняет анкету, не показываем.
    item { familyHeader() }
    FAMILY.forEach { field ->
        val hidden = (field.key == "mother" && role == "Мать") ||
            (field.key == "father" && role == "Отец")
        if (!hidden) item(key = "family-${field.key}") {
            Column(Modifier.padding(horizontal = poolScreenPadding, vertical = 7.dp)) {
                if (field.keyboard == KeyboardType.Phone) {
                    // The family phone is shown as bare digits and stored through phoneStored; the
                    // handler is remembered per view model and field.
                    val draftValue = phoneDigits(value(field.key).removePrefix("+7")); val updatePhone = remember(viewModel, field) { { digits: String -> viewModel.onPhoneEdited(field, digits) } }
                    PhoneField(draftValue, updatePhone, label = field.label)
                } else {
                    val draftValue = value(field.key); val updateText = remember(viewModel, field) { { text: String -> viewModel.onTextEdited(field, text) } }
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
        // Read when this item composes; the "Другое" note item below is emitted based on the value
        // read while the list is built.
        val chosen = value("source_kind")
        ExpandableRow("Откуда узнали о нас", chosen.ifBlank { "не выбрано" }) {
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                SOURCES.forEach { s ->
                    PoolButton(
                        s,
                        { viewModel.onSourceChanged(chosen, s, value) },
                        if (chosen == s) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        compact = true,
                    )
                }
            }
        }
    }
    // The note row exists only while "Другое" is the chosen source.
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
        // The stored date doubles as the checked flag: non-blank means consent was given.
        val consent = value("consent_pd")
        Column {
            ConsentCheck(
                consent.isNotBlank(),
                consent,
                remember(viewModel, consent) { { checked: Boolean -> viewModel.onConsentEdited(consent, checked) } },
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
            // Saving is allowed only with all five ANKETA fields filled and no save running;
            // saveDocuments receives onClose, so the screen can close once the save finishes.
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
    if (draft != null) item { submitSection(viewModel, draft, form, state) }
    // The returned-request section appears only when returnedOf found one for this athlete.
    if (returned != null) item { returnedRequestItem(returned, certAthlete, canOpenFix, form, viewModel, state) }
    item { trailingSpacer() }
}

// Заголовки и отступы списка — неизменные лямбды из ComposableSingletons.
@Composable
private fun LazyItemScope.spacerItem() = ComposableSingletons.smallSpacerItem(this)

@Composable
private fun LazyItemScope.certsHeader() = ComposableSingletons.sentCertificatesHeaderItem(this)

@Composable
private fun LazyItemScope.guardedFooter() = ComposableSingletons.bottomSpacerItem(this)

@Composable
private fun LazyItemScope.anketaHeader() = ComposableSingletons.formNoteItem(this)

@Composable
private fun LazyItemScope.anketaSubheader() = ComposableSingletons.smallSpacerItem(this)

/** Под анкетой: кем приходитесь ребёнку, затем заголовок полей договора. */
@Composable
private fun LazyItemScope.anketaFooterItem(viewModel: ClientViewModel, value: (String) -> String, role: String) {
    customerRoleItem(viewModel, value, role)
    // Emits the role picker and the contract header in a single lazy item, one after the other.
    ComposableSingletons.contractSectionHeaderItem(this)
}

@Composable
private fun LazyItemScope.familyHeader() = ComposableSingletons.formSectionHeaderItem(this)

@Composable
private fun LazyItemScope.trailingSpacer() = ComposableSingletons.largeSpacerItem(this)

private fun certPickerClick(certFor: MutableState<Athlete?>, athlete: Athlete) {
    // Setting the holder is what opens the upload dialog in ClientDocumentsScreen.
    certFor.value = athlete
}

private fun sentCertClick(viewModel: ClientViewModel, attachmentId: String, cert: Certificate) =
    viewModel.openFile(attachmentId, certTitle(cert))

/**
 * Reads the holder at call time, so a call made from a click handler sees the state of that
 * moment.
 */
private fun clientState(state: State<ClientState>): ClientState = state.value

// Lazy list item builders for the client documents screen: one for choosing the
// customer's role towards the child and one for editing a single anketa field.

@Composable
private fun LazyItemScope.customerRoleItem(viewModel: ClientViewModel, value: (String) -> String, role: String) {
    Column(
        modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Кем приходитесь ребёнку",
            modifier = Modifier.padding(bottom = 5.dp),
            color = ink.copy(alpha = 0.7f),
            fontSize = 12.sp,
            lineHeight = 15.sp
        )
        PoolSegment(
            options = CUSTOMER_ROLES,
            selected = CUSTOMER_ROLES.firstOrNull { it == role },
            label = {
                if (it == "Другой законный представитель") {
                    "Другой"
                } else {
                    it
                }
            },
            onSelected = {
                customerRoleChosen(viewModel, value, it)
            },
        )
    }
}

// Stores the chosen role; for a mother or father the customer's name is copied into that parent's field.
private fun customerRoleChosen(viewModel: ClientViewModel, value: (String) -> String, picked: String) {
    // Choosing "Другой законный представитель" stores only the role and leaves the mother and
    // father fields unchanged.
    viewModel.editDocuments(
        buildMap {
            put("customer_status", picked)
            if (picked == "Мать") {
                put("mother", value("customer_fio"))
            } else if (picked == "Отец") {
                put("father", value("customer_fio"))
            }
        }
    )
}

@Composable
private fun LazyItemScope.anketaFieldItem(value: (String) -> String, field: AnketaField, viewModel: ClientViewModel) {
    Column(
        modifier = Modifier.padding(horizontal = poolScreenPadding, vertical = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PoolField(
            value = value(field.key),
            onValueChange = {
                // Passport parts keep only digits up to their length; e-mail drops whitespace and is lowercased.
                viewModel.editDocument(field.key, when (field.key) {
                    "passport_series" -> it.filter { c -> c.isDigit() }.take(4)
                    "passport_number" -> it.filter { c -> c.isDigit() }.take(6)
                    "customer_email" -> it.filterNot { c -> c.isWhitespace() }.lowercase()
                    else -> it
                })
            },
            label = field.label,
            placeholder = field.placeholder,
            keyboardType = field.keyboard
        )
    }
}

private fun submitDraft(viewModel: ClientViewModel, draft: PoolRequest) {
    // Only the draft's id is passed on.
    viewModel.submitRequest(draft.id)
}

@Composable
private fun LazyItemScope.returnedRequestItem(
    returned: ReturnedRequest,
    certAthlete: Athlete?,
    canOpenFix: Boolean,
    form: DocumentsForm,
    viewModel: ClientViewModel,
    state: State<ClientState>,
) {
    Column(
        Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionKicker("Заявка требует исправления")
        returned.note?.takeIf { it.isNotBlank() }?.let {
            Text("«$it»", Modifier.padding(bottom = 10.dp), color = ink, fontSize = 14.sp, lineHeight = 19.sp)
        }
        // The branches are checked in order. A non-null fixer message (certAthlete present and
        // canFixReturned false) is shown alone. Otherwise, when canOpenFix is false, a hint points
        // elsewhere. Only in the remaining case is the button drawn.
        val fixer = certAthlete?.takeIf { !canFixReturned(clientState(state), it, returned) }?.let {
            returnedFixer(it, returned)
        }
        if (fixer != null) {
            Text(fixer, color = neutral700, fontSize = 14.sp, lineHeight = 19.sp)
        } else if (!canOpenFix) {
            Text("Исправьте и отправьте её во «Входящих» или в «Детях».", color = neutral700, fontSize = 14.sp, lineHeight = 19.sp)
        } else {
            // Read during composition, this picks the button label; the click handler checks fix
            // again when clicked.
            val isOpenFix = clientState(state).fix != null
            // Closes the documents editor (saving first when dirty), then opens the fix
            // view unless one is already open at the time of the click.
            PoolButton(
                if (isOpenFix) "Вернуться к заявке" else "Исправить и отправить",
                onClick = { if (form.dirty) viewModel.saveDocuments { viewModel.closeDocuments() } else viewModel.closeDocuments(); if (clientState(state).fix == null) viewModel.openFix(form.athleteId) },
                enabled = !state.value.busy && !form.saving, fullWidth = true,
            )
        }
    }
}

private fun estimateCertificate(viewModel: ClientViewModel, child: Athlete, from: String, to: String?) {
    // A null to is passed through as given to the estimate.
    viewModel.estimateCertificate(child.id, from, to)
}

private fun clearCertificateEstimate(viewModel: ClientViewModel, certFor: MutableState<Athlete?>) {
    // Both closes the dialog and clears the estimate, so a later dialog does not show an old one.
    certFor.value = null
    viewModel.clearEstimate()
}

@Composable
private fun FlowRowScope.documentsFlowRowActions(
    viewModel: ClientViewModel,
    picked: Athlete,
    form: DocumentsForm,
    switchTo: MutableState<Athlete?>,
) {
    // Cancel only drops the pending athlete, which keeps the current form and its edits.
    PoolButton(
        "Отмена",
        onClick = { switchTo.value = null },
        variant = PoolButtonVariant.Secondary,
        compact = true,
    )
    PoolButton(
        "Не сохранять",
        onClick = { discardAndOpenDocuments(viewModel, picked, switchTo) },
        variant = PoolButtonVariant.Ghost,
        compact = true,
    )
    // Disabled while a save is running, so a second save can't be started from the dialog.
    PoolButton(
        "Сохранить",
        onClick = { saveAndOpenDocuments(viewModel, switchTo, picked) },
        compact = true,
        enabled = !form.saving,
    )
}

private fun discardAndOpenDocuments(viewModel: ClientViewModel, picked: Athlete, switchTo: MutableState<Athlete?>) {
    // Clearing the holder closes the dialog, and the picked athlete's documents open without
    // saving, so the edits are lost.
    switchTo.value = null
    viewModel.openDocuments(picked)
}

private fun saveAndOpenDocuments(viewModel: ClientViewModel, switchTo: MutableState<Athlete?>, picked: Athlete) {
    switchTo.value = null
    // The picked athlete opens only from the save callback, so the switch happens after the save
    // finishes.
    viewModel.saveDocuments { viewModel.openDocuments(picked) }
}

// The year is appended only when it differs from the current one.
private fun savedOnText(value: String): String {
    // Treats the first four characters as the year, which assumes the value starts with it, as
    // today() is read the same way. For a value from another year, formatDate's text gets "
    // <year>" appended.
    val y = value.take(4)
    return formatDate(value) + if (y == today().take(4)) "" else " $y"
}
