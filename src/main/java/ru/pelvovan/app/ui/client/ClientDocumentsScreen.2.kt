/*
 * Builds the client's documents screen for the athlete held in the view model's documents form.
 * The view model's state is collected once and passed both as values and as a live State holder,
 * so list builders and click handlers read current flags. Two remembered MutableState holders, one
 * for a pending athlete switch and one for the athlete whose certificate is being uploaded, are
 * handed into documentsList, where clicks set them. Once set, they open dialogs composed after the
 * LazyColumn. The scroll target for the anketa card is computed here and must stay in step with
 * the order in which documentsList emits its items.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Upload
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.ButtonVariant
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.success500
import ru.pelvovan.app.core.design.surface300
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.data.remote.PoolRequest

@Composable
fun ClientDocumentsScreen(
    viewModel: ClientViewModel,
    onClose: () -> Unit,
    canOpenFix: Boolean = true,
) {
  // The State object itself is kept, not only its value, so documentsList can read state.value
  // inside click handlers at click time.
  val clientState = viewModel.state.collectAsStateWithLifecycle()
  val state by clientState
  // With no documents form in state nothing is composed at all, not even the back handler.
  val form = state.documents ?: return
  PoolBackHandler(onBack = onClose)
  val switchToState = remember { mutableStateOf<Athlete?>(null) }
  var switchTo by switchToState
  val certForState = remember { mutableStateOf<Athlete?>(null) }
  var certFor by certForState
  // Keyed on fileSent, so this runs each time the flag changes; when it turns true it closes the
  // certificate dialog and reports the event to the view model through sendingSeen.
  LaunchedEffect(state.fileSent) {
    if (state.fileSent) {
      certFor = null
      viewModel.sendingSeen()
    }
  }
  // While the form loads only the spinner is shown, and none of the dialogs below are composed.
  if (form.loading) {
    Loading()
    return
  }
  // Missing keys read as an empty string; the lambda is remembered per form instance, so it keeps
  // the same identity until the form changes.
  val value: (String) -> String = remember(form) { { key: String -> form.values[key] ?: "" } }
  // Falls back to the separate name fields when child_fio is blank. For example, last name
  // "Иванова", first name " Анна " and a blank middle name give "Иванова Анна".
  val childFio =
    value("child_fio").ifBlank {
      listOf("child_last_name", "child_first_name", "child_middle_name")
        .map { value(it).trim() }
        .filter { it.isNotBlank() }
        .joinToString(" ")
    }
  // child_fio counts as filled when either the single field or the assembled name is present.
  val filled: (String) -> Boolean =
    remember(childFio, value) {
      { key: String ->
        if (key == "child_fio") childFio.isNotBlank() else value(key).isNotBlank()
      }
    }
  // Counts ANKETA entries that are not filled, using the child_fio rule above.
  val missing = ANKETA.count { !filled(it.key) }
  val savedOn = form.updatedAt?.takeIf { it.isNotBlank() }?.let { savedOnText(it) }
  // savedNow wins over the missing count, so a form saved today reads as saved even with empty
  // fields.
  val anketaStatus =
    when {
      form.savedNow -> "сохранена сегодня"
      missing == 0 -> "заполнена" + (savedOn?.let { " · сохранено $it" } ?: "")
      else -> "не заполнена: " + plural(missing, "поле", "поля", "полей") + " пусты"
    }
  val role = value("customer_status")
  // Picks the first request with status "draft" that belongs to this athlete; when it is null and
  // nothing was returned, the new-request card is shown.
  val draft = state.requests.firstOrNull { it.status == "draft" && it.athleteId == form.athleteId }
  val returned = returnedOf(state, form.athleteId)
  val sentCerts = state.info[form.athleteId]?.certificates.orEmpty()
  // Null when the form's athlete is not in the athlete list, which hides the certificate section
  // and the recertify note.
  val certAthlete = state.athletes.firstOrNull { it.id == form.athleteId }
  val guarded = form.guarded
  // Position of the anketa card, counted from the items placed before it in the list: the bar,
  // the fix banner, the athlete header and chips, the drift error and the section header
  val anketaIndex =
    (if (form.athletes.size > 1) 2 else 0) + 3 +
      (if (state.driftReasons.isNotEmpty()) 1 else 0)
  // For example, two athletes and one drift reason give 2 + 3 + 1 = 6: bar 0, fix banner 1, chips
  // header 2, chips 3, drift error 4, section header 5, anketa 6. The initial index covers the
  // first composition.
  val listState = rememberLazyListState(if (form.jumpToAnketa) anketaIndex else 0)
  // Re-runs when the athlete or the jump flag changes, so a later switch with jumpToAnketa set
  // scrolls again; anketaShown is called only after the scroll.
  LaunchedEffect(form.athleteId, form.jumpToAnketa) {
    if (!form.jumpToAnketa) return@LaunchedEffect
    listState.scrollToItem(anketaIndex)
    viewModel.anketaShown()
  }
  LazyColumn(modifier = Modifier.fillMaxWidth(), state = listState) {
    documentsList(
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
  // CLEARANCE is chosen only when certRequired is exactly false; true or null both give
  // ENTEROBIASIS. Closing the dialog goes through closeCertificateDialog.
  certFor?.let { child ->
    CertificateDialog(
      if (child.certRequired == false) CertKind.CLEARANCE else CertKind.ENTEROBIASIS,
      child.fullName,
      state.sendingFile,
      state.certEstimate,
      state.infoOf(child).certificates,
      { from, to -> submitCertificateDates(viewModel, child, from, to) },
      { key, from, to, file -> viewModel.uploadCertificateFile(child, key, from, to, file) },
      { closeCertificateDialog(viewModel, certForState) },
    )
  }
  // Set only by a chip click while the anketa is dirty; clearing switchTo in any button closes the
  // dialog.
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
          switchDialogButtons(viewModel, picked, form, switchToState)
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
  form.savedReport?.let { report ->
    PoolDialog(
      "Анкета сохранена",
      viewModel::dismissSavedReport,
      { PoolButton("Понятно", viewModel::dismissSavedReport) },
    ) {
      // weight(1f, fill = false) caps the column at the space left in the dialog without
      // stretching it, and verticalScroll lets long reports scroll; warnings follow the report
      // lines in magenta.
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
  // The viewer stays open while state.viewing is set; closeFile is its dismiss action.
  state.viewing?.let { file -> FileViewer(file, viewModel::closeFile) }
}

/**
 * Emits the screen's items in a fixed order. A guarded form gets only the bar and the guarded
 * banner. Any item added before the anketa card must also be counted in anketaIndex.
 */
private fun LazyListScope.documentsList(
    form: DocumentsForm,
    guarded: Boolean,
    certAthlete: Athlete?,
    sentCerts: List<Certificate>,
    value: (String) -> String,
    draft: PoolRequest?,
    returned: ReturnedRequest?,
    onClose: () -> Unit,
    state: State<ClientState>,
    viewModel: ClientViewModel,
    switchTo: MutableState<Athlete?>,
    anketaStatus: String,
    missing: Int,
    certFor: MutableState<Athlete?>,
    childFio: String,
    role: String,
    canOpenFix: Boolean,
) {
  item {
    ScreenBar(
      title = "Документы",
      onClose = onClose,
      subtitle =
        if (form.athleteId != -1) "Спортсмен id ${form.athleteId}" else "Документы на бассейн",
      status =
        when {
          // The prefilled status tag is omitted for guarded forms; a managed athlete gets magenta
          // colours and the own-child case gets success colours.
          guarded -> null
          form.managedName != null ->
            mainSpec(
              "Россия",
              "предзаполнено · под ${form.managedName}",
              magenta700,
              surface300,
              magenta700.copy(alpha = 0.4f),
            )
          else ->
            mainSpec(
              "Россия",
              "предзаполнено · ${form.athleteName.ifBlank { "ваш ребёнок" }}",
              success500,
              surface300,
              success500.copy(alpha = 0.4f),
            )
        },
    )
  }
  if (guarded) {
    item { DocsGuardedBanner(wearsBracelet = form.wearsBracelet) }
  } else {
    item {
      DocsFixBanner(
        title = "Перепроверьте ответы: поля не из анкеты подставить нельзя",
        subtitle = "Если вы что-то исправили — Сохранить, и файл соберётся заново.",
      )
    }
    // The header and the chip row are two items, which is where the +2 in anketaIndex comes from.
    if (form.athletes.size > 1) {
      item {
        SocialSectionHeader(
          title = "Чей пакет",
          subtitle = "файл соберётся под выбранного спортсмена",
        )
      }
      item {
        FlowRow(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          form.athletes.forEach { child ->
            val isManaged by remember { (child.name == form.managedName).orBack() }
            // The label marks an athlete under the user's management; otherwise it marks them as
            // the user's child. The active chip is the form's current athlete.
            SocialFilterChip(
              text =
                if (isManaged) "${child.name} · под вашим управлением"
                else "${child.name} (ваш ребёнок)",
              active = child.id == form.athleteId,
              onClick = {
                if (child.id != form.athleteId) {
                  // With unsaved anketa edits the switch is deferred to the confirmation dialog;
                  // otherwise the view model switches at once.
                  if (state.value.anketaDirty) switchTo.value = child
                  else viewModel.switchDocumentsAthlete(child)
                }
              },
            )
          }
        }
      }
    }
    // Read when the list is built; the item appears only while drift reasons exist and accounts
    // for the +1 in anketaIndex.
    if (state.value.driftReasons.isNotEmpty()) {
      item {
        DocsDriftError(
          items = state.value.driftReasons,
          canOpenFix = canOpenFix,
          onFix = viewModel::openAnketaFromRequest,
        )
      }
    }
    item {
      SocialSectionHeader(
        title = "Документы из анкеты",
        subtitle = "PDF соберётся онлайн — вам напишут, когда будет готов",
      )
    }
    // The note picks its second sentence from the missing count first, then from canOpenFix; the
    // edit button exists only when canOpenFix is true.
    item {
      DocCard(
        title = "Анкета",
        subtitle = anketaStatus,
        note =
          "Всё подставляем из вашей анкеты — ничего вручную. " +
            when {
              missing == 0 -> "Данные в порядке. Уточнить можно в любой момент."
              canOpenFix -> "Нажмите «${DOC_OPEN_LABEL}» и заполните пустое."
              else -> "Попросите администратора заполнить пустое."
            },
        missing = missing,
        role = role,
        action =
          if (canOpenFix)
            PoolButton(DOC_OPEN_LABEL, {
              viewModel.openAnketaFromRequest(null, null)
            }, variant = ButtonVariant.ghost, leading = icon(Icons.Filled.Edit))
          else null,
      )
    }
    // Keyed by document key so cards keep their identity when the kinds list changes. The contract
    // card shows freshness texts and a button only when the view model allows generation.
    items(form.kinds, key = { d -> d.key }) { doc ->
      if (doc.key == "contract") {
        DocCard(
          title = doc.label,
          subtitle = form.freshness,
          note = form.freshnessNote,
          action =
            if (viewModel.canGenerateContract())
              PoolButton(
                "Создать договор",
                { viewModel.requestDocument(doc, canOpenFix) },
                variant = ButtonVariant.main,
                leading = icon(Icons.Filled.Description),
              )
            else null,
        )
      } else {
        DocCard(
          title = doc.label,
          subtitle = doc.description,
          note =
            if (doc.key == "consent") {
              // Falls back to the athlete count, never less than 1, when consentRepresentatives is
              // empty; a value above 1 switches the wording to a count of representatives.
              val reps =
                form.consentRepresentatives.ifEmpty {
                  state.value.athletes.size.coerceAtLeast(1)
                }
              "Предзаполнено под вас и${if (reps > 1) " $reps представителя" else " вашего представителя"}. Автор теперь клиент; тренер, владелец и оператор адаптера остаются третьей стороной для подписи/видимости."
            } else if (doc.key == "returns") {
              "Заявление на возврат средств: реквизиты и ФИО берём из анкеты, счёт абонемента — из записи. Подписать можно по дате в любой день, не только в день подачи."
            } else null,
          action =
            PoolButton(
              "Создать PDF",
              { viewModel.requestDocument(doc, canOpenFix) },
              variant = ButtonVariant.main,
              leading = icon(Icons.Filled.Download),
            ),
        )
      }
    }
    item { DocsOldBracketsNote() }
    if (certAthlete != null) {
      item {
        SocialSectionHeader(
          title = "Анализы",
          subtitle = "отправляются тренеру и владельцу бассейна",
        )
      }
      item {
        DocCard(
          title = certAthlete.certTitle(),
          subtitle = certAthlete.certSubtitle(),
          note =
            "Загрузите действующую справку по новой форме (911-1/у). Сразу после отправки она уходит тренеру и администратору бассейна — можно не ждать проверки.",
          action =
            PoolButton(
              certAthlete.certButton(),
              { viewModel.startCertificate(certAthlete) },
              variant = ButtonVariant.ghost,
              leading = icon(Icons.Filled.Upload),
            ),
        )
      }
    }
    if (sentCerts.isNotEmpty()) {
      item {
        SocialSectionHeader(
          title = "Отправленное администратору",
          subtitle = "хранятся всегда · удаляются только через 10 лет",
        )
      }
      // Only the first five certificates are listed.
      items(sentCerts.take(5)) { c -> SentCertificateCard(certificate = c) }
    }
    if (certAthlete != null) {
      item { DocsRecertifyNote(kind = certAthlete.certKind) }
    }
    // Editing does nothing if the view model no longer finds a request with the returned id.
    if (returned != null) {
      item {
        DocsReturnedCard(
          item = returned,
          onEdit = {
            viewModel.findRequest(returned.id)?.let(viewModel::openEditRequest)
          },
        )
      }
    }
    // The new-request card appears only when this athlete has neither a draft nor a returned
    // request.
    if (draft == null && returned == null && !guarded) {
      item {
        DocsRequestCard(
          subtitle = returnsRequestSubtitle(state.value.info[form.athleteId]?.subscriptions),
          onClick = viewModel::openNewRequest,
        )
      }
    }
  }
}

/**
 * Forwards the dialog's date range to the view model for the athlete the dialog was opened for.
 */
private fun submitCertificateDates(
    viewModel: ClientViewModel,
    child: Athlete,
    from: String,
    to: String,
) {
  viewModel.submitCertificate(child, from, to)
}

/**
 * Clears the view model's sent flag before dropping certFor, which removes the dialog on the next
 * recomposition.
 */
private fun closeCertificateDialog(viewModel: ClientViewModel, certFor: MutableState<Athlete?>) {
  viewModel.clearFileSent()
  certFor.value = null
}

/**
 * Every button clears switchTo first, so the dialog closes whatever is chosen. Cancel and Stay do
 * nothing else. "Save and open" switches only through saveAnketaThen's continuation. "Reset and
 * open" switches straight away without saving.
 */
@Composable
private fun FlowRowScope.switchDialogButtons(
    viewModel: ClientViewModel,
    picked: Athlete,
    form: DocumentsForm,
    switchTo: MutableState<Athlete?>,
) {
  PoolButton(
    label = "Отменить",
    onClick = { switchTo.value = null },
    variant = ButtonVariant.ghost,
  )
  PoolButton(
    label = "Сохранить и открыть",
    onClick = {
      switchTo.value = null
      viewModel.saveAnketaThen { viewModel.switchDocumentsAthlete(picked) }
    },
    variant = ButtonVariant.main,
  )
  PoolButton(
    label = "Сбросить и открыть",
    onClick = { switchTo.value = null; viewModel.switchDocumentsAthlete(picked) },
    variant = ButtonVariant.ghost,
  )
  PoolButton(
    label = "Остаться",
    onClick = { switchTo.value = null },
    variant = ButtonVariant.ghost,
  )
}

/**
 * Turns a timestamp shaped like yyyy-MM-dd'T'HH:mm into dd.MM.yyyy. The part before the first
 * space, after T becomes a space, is split on dashes. Anything without exactly three parts comes
 * back as that date part unchanged.
 */
private fun savedOnText(updatedAt: String): String {
  val half = updatedAt.replace('T', ' ')
  val datePart = half.split(' ').firstOrNull().orEmpty()
  val tail = datePart.split('-')
  return if (tail.size == 3) "${tail[2]}.${tail[1]}.${tail[0]}" else datePart
}
