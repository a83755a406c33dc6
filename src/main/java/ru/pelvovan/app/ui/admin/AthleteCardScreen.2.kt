/*
 * Shows one athlete's card in the admin area and runs every dialog that acts on it.
 * AthleteCardScreen collects AdminViewModel state and keeps one remembered Boolean flag per
 * dialog. It hands the MutableState objects down to the list builders so a button can raise a flag
 * and the next recomposition shows the matching dialog. Derived text for the subscription, the
 * certificate and the header line is computed once per recomposition and passed into
 * athleteCardContent, which lays out the LazyColumn. Two flags, documents and the view model's
 * sheetOpen, replace the whole card with another screen instead of adding a dialog.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import ru.pelvovan.app.data.remote.AddedBy
import ru.pelvovan.app.data.remote.CardSubscription
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolAmber
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRed
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.containsFolded
import ru.pelvovan.app.core.design.cyan700
import ru.pelvovan.app.core.design.divider
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.ink
import ru.pelvovan.app.core.design.magenta100
import ru.pelvovan.app.core.design.magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.neutral700
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.core.design.poolCornerSmall
import ru.pelvovan.app.core.design.poolDate
import ru.pelvovan.app.core.design.poolScreenPadding
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.CardGroup
import ru.pelvovan.app.data.remote.ClientMonth
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.FamilyMember
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.PendingRequest
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone
import ru.pelvovan.app.ui.admin.sections.sickMakeupLines

@Composable
fun AthleteCardScreen(viewModel: AdminViewModel, card: AthleteCard) {
    // Every view-model action on this screen reports back through this state. Dialogs for the age
    // conflict, the temporary password, the first month and the start date appear when their field
    // is non-null here, not through a local flag.
    val state by viewModel.state.collectAsState()

    // Each flag is kept both as the MutableState object and as a delegated var. The var is for the
    // lambdas in this function. The object is passed to helpers and list items that set .value
    // themselves.
    val editingState = remember { mutableStateOf(false) }
    var editing by editingState
    val archivingState = remember { mutableStateOf(false) }
    var archiving by archivingState
    val writingState = remember { mutableStateOf(false) }
    var writing by writingState
    val transferringState = remember { mutableStateOf(false) }
    var transferring by transferringState
    val clearingHistoryState = remember { mutableStateOf(false) }
    var clearingHistory by clearingHistoryState
    val revokingState = remember { mutableStateOf(false) }
    var revoking by revokingState
    val linkingState = remember { mutableStateOf(false) }
    var linking by linkingState
    val unlinkingState = remember { mutableStateOf(false) }
    var unlinking by unlinkingState
    val movingState = remember { mutableStateOf(false) }
    var moving by movingState
    val resettingState = remember { mutableStateOf(false) }
    var resetting by resettingState
    val changingPhoneState = remember { mutableStateOf(false) }
    var changingPhone by changingPhoneState
    val restoringState = remember { mutableStateOf(false) }
    var restoring by restoringState
    val documentsState = remember { mutableStateOf(false) }
    var documents by documentsState

    // Composing the documents screen and returning skips the dialogs and the card below, so while
    // this flag is true nothing else on this screen is drawn.
    if (documents) {
        return AthleteDocumentsScreen(
            card.athlete.id,
            onBack = {
                documents = false
                // Manually added athletes: reload the card and refresh the search results.
                if (card.athlete.manual) {
                    // Reloads the card and then re-runs the last search with the current query and
                    // the "any" filter. The reload and the re-search happen only for a manually
                    // added athlete.
                    viewModel.openCard(card.athlete.id)
                    viewModel.search(state.query, "any")
                }
            },
        )
    }

    // The dialog saves through editAthlete and clears the flag in the same click, so it closes
    // without waiting for the result.
    if (editing) {
        EditAthleteDialog(
            card.athlete.name,
            card.athlete.birthYear,
            onSave = { last, first, middle, year ->
                viewModel.editAthlete(card.athlete.id, last, first, middle, year)
                editing = false
            },
            onClose = { editing = false },
        )
    }

    // Both buttons close the dialog. Only "Убрать" calls archiveAthlete, and it closes the dialog
    // right after the call instead of waiting for its result.
    if (archiving) {
        AlertDialog(
            onDismissRequest = { archiving = false },
            confirmButton = {
                PoolButton("Отмена", { archiving = false }, variant = PoolButtonVariant.Secondary)
                PoolButton(
                    "Убрать",
                    { viewModel.archiveAthlete(card.athlete.id); archiving = false },
                    destructive = true,
                )
            },
        )
    }

    // onSend does not clear the flag. MessageDialog calls onClose itself right after onSend, so
    // the flag is cleared there.
    if (writing) {
        MessageDialog(
            onSend = { text ->
                viewModel.sendMessage("client", text, null, athleteId = card.athlete.id)
            },
            onClose = { writing = false },
        )
    }

    // Only the first of the card's groups counts as the current one. TransferDialog hides it from
    // the choices and picks its title from whether it exists.
    if (transferring) {
        TransferDialog(
            card.athlete.name,
            card.groups.firstOrNull()?.id,
            card.athlete.birthYear,
            state.groups,
            onPick = { group: Group ->
                viewModel.enrollAthlete(card.athlete.id, group)
                transferring = false
            },
            onClose = { transferring = false },
        )
    }

    // Shown whenever the view model reports an age mismatch. Confirming repeats the enrollment for
    // the conflict's own athlete and group with the extra flag set to true, and closing goes to
    // dismissAgeConflict.
    state.ageConflict?.let { conflict ->
        AgeConflictDialog(
            conflict = conflict,
            onConfirm = { viewModel.enrollAthlete(conflict.athleteId, conflict.group, true) },
            onClose = viewModel::dismissAgeConflict,
        )
    }

    // The same confirm pattern as archiving: cancel only lowers the flag, and "Очистить" calls
    // clearHistory and lowers it at once.
    if (clearingHistory) {
        AlertDialog(
            onDismissRequest = { clearingHistory = false },
            confirmButton = {
                PoolButton("Отмена", { clearingHistory = false }, variant = PoolButtonVariant.Secondary)
                PoolButton(
                    "Очистить",
                    { viewModel.clearHistory(card.athlete.id); clearingHistory = false },
                    destructive = true,
                )
            },
        )
    }

    // revokeClearance is reached only from here. OwnerActions offers the opening button only when
    // canRevoke is true.
    if (revoking) {
        AlertDialog(
            onDismissRequest = { revoking = false },
            confirmButton = {
                PoolButton("Отмена", { revoking = false }, variant = PoolButtonVariant.Secondary)
                PoolButton(
                    "Снять допуск",
                    { viewModel.revokeClearance(card.athlete.id); revoking = false },
                    destructive = true,
                )
            },
        )
    }

    // Every account-level dialog (link, unlink, move, password, login phone, temporary password)
    // lives inside this block. If the card has no parent, raising one of these flags draws
    // nothing.
    card.parent?.let { parent ->
        if (linking) {
            ClientPickDialog(
                "Одна семья с…", "Цена «за второго» посчитается по детям обеих учётных записей.", "Связать", parent.id,
                search = viewModel::findClients,
                onPick = { other: ClientRow ->
                    viewModel.linkFamily(card.athlete.id, parent.id, other)
                    linking = false
                },
                onClose = { linking = false },
            )
        }
        // A State that rememberUpdatedState refreshes on every recomposition. ResetPasswordButtons
        // reads resettingPassword through it, so the confirm button's enabled flag follows the
        // latest state.
        val stateDelegate = rememberUpdatedState(state)
        if (unlinking) {
            // The buttons get the unlinkingState object, not the var, so they can close the dialog
            // from outside this function.
            PoolDialog("Разъединить семью", { unlinking = false }, actions = { UnlinkButtons(viewModel, card, parent, unlinkingState) }) {
                ParentTitleNote(memberTitle(parent), card)
            }
        }
        // Picking a client both calls changeOwner and closes the dialog through
        // changeOwnerConfirm. The closing does not wait for the move to finish.
        if (moving) {
            ClientPickDialog(
                "Перенести к другому родителю", "${card.athlete.name} уйдёт вместе с записями, абонементами и справками.", "Перенести", parent.id,
                search = viewModel::findClients,
                onPick = { other -> changeOwnerConfirm(viewModel, card, movingState, other) },
                onClose = { moving = false },
            )
        }
        // Confirming closes this dialog at once. The temporary password then comes back as
        // state.passwordReset and is shown by the dialog further below.
        if (resetting) {
            PoolDialog("Сбросить пароль: ${memberTitle(parent)}", { resetting = false }, actions = {
                ResetPasswordButtons(viewModel, parent, resettingState, stateDelegate)
            }) { Text("Сразу после сброса появится временный пароль — продиктуйте его по телефону.", color = neutral700, fontSize = 14.sp) }
        }
        // Unlike the other dialogs, saving does not clear the flag directly.
        // changeLoginPhoneConfirm passes a callback, and changeLoginPhone calls it on completion.
        // Busy and error text come from the view model, so the dialog stays open while the change
        // is running or after an error.
        if (changingPhone) {
            LoginPhoneDialog(
                memberTitle(parent), parent.phone.orEmpty(), card.family.isNotEmpty(), state.changingLoginPhone, state.loginPhoneError,
                onSave = { changeLoginPhoneConfirm(viewModel, card, parent, changingPhoneState, it) },
                onClose = { clearLoginPhoneErrorAction(viewModel, changingPhoneState) },
            )
        }
        // Shown as long as passwordReset is set, independent of the resetting flag. It is closed
        // only through closeTempPassword.
        state.passwordReset?.let { r -> TempPasswordDialog(memberTitle(parent), r.password, viewModel::closeTempPassword) }
    }
    // Reached only from OwnerActions, which offers restore instead of archive when archivedAt is
    // set.
    if (restoring) {
        PoolDialog("Вернуть из архива", { restoring = false }, actions = { RestoreButtons(viewModel, card, restoringState) }) {
            Text("${card.athlete.name} снова появится в списке клиентов, но не в группе: записать надо отдельно.", color = ink, fontSize = 14.sp)
        }
    }
    // The first-month request is shared state. This card shows it only when the target is a
    // FirstMonthTarget.Card for this athlete, so a request for another target is ignored here.
    state.firstMonth?.takeIf { (it.target as? FirstMonthTarget.Card)?.athleteId == card.athlete.id }?.let { asked ->
        FirstMonthDialog(asked, viewModel::confirmFirstMonth, viewModel::closeFirstMonth)
    }
    // Same filter by athlete id as above. Busy and error come along so the dialog can lock itself
    // and show failures while the save runs.
    state.startDateAsk?.takeIf { it.athleteId == card.athlete.id }?.let { facts ->
        StartDateDialog(facts, state.startDateBusy, state.startDateError, viewModel::saveStartDate, viewModel::closeStartDate)
    }
    // The sale screen replaces the card only while the sheet is open and the athlete is not
    // archived. The dialogs above are composed first, so one already shown stays shown together
    // with the sale screen.
    if (state.sheetOpen && card.athlete.archivedAt == null) return SellSubscriptionScreen(viewModel, card)

    // ── лента карточки ──
    val group = card.groups.firstOrNull()
    // Passed down so the card can show the pending request, not only the requests list.
    val pending = card.athlete.pendingRequest
    // Missing parts are dropped by listOfNotNull before joining. A card with only a birth year of
    // 2015 and a group named G shows "2015 г. р. · G" with no leading separator. The archive part
    // uses archivedOn, which adds the year when it differs from the current one.
    val meta = listOfNotNull(kidNoText(card.athlete.accountNo), card.athlete.birthYear?.let { "$it г. р." }, group?.name, card.athlete.archivedAt?.let { "в архиве с ${archivedOn(it)}" })
        .joinToString(" · ")
    // Canceled subscriptions are ignored, and the latest end date wins. The comparison is on
    // strings, so it orders dates only while validTo and today() share the same year-first,
    // zero-padded form.
    val paidTo = card.subscriptions.filter { it.status != "canceled" }.maxOfOrNull { it.validTo }
    // No subscription at all counts as bad as well, so the row turns magenta for both "без
    // абонемента" and an expired subscription.
    val subBad = paidTo == null || paidTo < today()
    val subText = when {
        paidTo == null -> "без абонемента"
        subBad -> "истёк ${formatDate(paidTo)}"
        else -> "до ${formatDate(paidTo)}"
    }
    // The view model's record of a sale is shown only on the card of the athlete it belongs to.
    val sold = state.sold?.takeIf { it.athleteId == card.athlete.id }
    // Only approved certificates count. One without an end date wins outright. Otherwise the
    // latest validTo is taken, with null treated as an empty string in the comparison.
    val cert = card.certificates.filter { it.status == "approved" }
        .let { approved -> approved.firstOrNull { it.validTo == null } ?: approved.maxByOrNull { it.validTo.orEmpty() } }
    // True when no approved certificate exists or the chosen one has ended before today. An
    // open-ended certificate never counts as absent.
    val certAbsent = cert == null || (cert.validTo != null && cert.validTo < today())
    // An explicit cleared value from the server decides the alarm by itself: cleared false raises
    // it and cleared true clears it. Only when cleared is null does the certificate decide, and
    // then a null certRequired counts as required, because only false turns the alarm off.
    val certAlarm = card.athlete.cleared?.not() ?: (certAbsent && card.athlete.certRequired != false)
    // Branch order matters. A null certificate is handled first, so the later branches can read
    // cert.validTo safely. The open-ended case must come before certAbsent, because certAbsent is
    // false there anyway but the text differs.
    val certText = when {
        cert == null -> if (card.athlete.certRequired == false) "не требуется" else "справки нет"
        cert.validTo == null -> "${kindTitle(cert.kind)} в порядке"
        certAbsent -> "справка истекла ${formatDate(cert.validTo)}"
        else -> "${kindTitle(cert.kind)} до ${formatDate(cert.validTo)}"
    }
    // The first-month facts are used only when the athlete is in a group. Without a group the gaps
    // list and the school year are both empty, and the gaps notice is not drawn.
    val facts = state.cardFirstMonth?.takeIf { card.groups.isNotEmpty() }
    // The list builders get a State instead of the value, so items read state.value when they are
    // composed.
    val stateNow = rememberUpdatedState(state)
    LazyColumn(Modifier.fillMaxWidth()) {
        // The onReview lambda always returns false, so CardMonthRows never receives a check under
        // review from this screen. canRevoke uses cleared when the server sends it and otherwise
        // falls back to having a current certificate.
        athleteCardContent(
            facts?.let(::firstMonthGaps).orEmpty(), card, meta, viewModel, subText, subBad, sold, certText, certAlarm, pending, group,
            transferringState, documentsState, writingState,
            stateNow, facts?.schoolYear.orEmpty(), { false }, card.parent, card.athlete.cleared ?: !certAbsent,
            editingState, linkingState,
            unlinkingState, movingState,
            resettingState, changingPhoneState,
            revokingState, clearingHistoryState,
            archivingState, restoringState,
        )
    }
}

// Button rows and dialog text for unlinking, moving, resetting, changing the login phone and
// restoring an athlete card.

@Composable
private fun UnlinkButtons(
    viewModel: AdminViewModel,
    card: AthleteCard,
    parent: FamilyMember,
    unlinkingDelegate: MutableState<Boolean>,
) {
    // Cancel only lowers the flag passed in. The destructive button calls unlinkFamily with the
    // athlete and parent ids, then lowers the same flag.
    PoolButton("Отмена", onClick = { unlinkingDelegate.value = false }, variant = PoolButtonVariant.Secondary)
    PoolButton(
        "Разъединить",
        onClick = {
            viewModel.unlinkFamily(card.athlete.id, parent.id)
            unlinkingDelegate.value = false
        },
        destructive = true,
    )
}

@Composable
private fun ColumnScope.ParentTitleNote(parentTitle: String, card: AthleteCard) {
    // familyNote can return null. The text then shows empty parentheses instead of failing.
    Text(
        parentTitle + " выйдет из семьи (сейчас " + (familyNote(card.family).orEmpty()) + "). " +
            "Цена «за второго» будет считаться только по детям этой учётной записи — квитанции за текущий месяц пересчитаются.",
        color = neutral700,
        fontSize = 14.sp,
        lineHeight = 19.sp,
    )
}

@Composable
private fun ResetPasswordButtons(
    viewModel: AdminViewModel,
    parent: FamilyMember,
    resettingDelegate: MutableState<Boolean>,
    stateDelegate: State<AdminState>,
) {
    // Cancel stays enabled while a reset is running. Only the confirm button below is locked.
    PoolButton(
        "Отмена",
        onClick = { resettingDelegate.value = false },
        variant = PoolButtonVariant.Secondary,
    )
    // Enabled state is read from the updated State, so a second reset cannot be started while
    // resettingPassword is true.
    PoolButton(
        "Сбросить пароль",
        onClick = {
            viewModel.resetPassword(parent.id)
            resettingDelegate.value = false
        },
        destructive = true,
        enabled = !stateDelegate.value.resettingPassword,
    )
}

@Composable
private fun RestoreButtons(viewModel: AdminViewModel, card: AthleteCard, restoringDelegate: MutableState<Boolean>) {
    // Restoring only calls restoreAthlete. As the dialog text says, the athlete still has to be
    // enrolled in a group separately.
    PoolButton("Отмена", onClick = { restoringDelegate.value = false }, variant = PoolButtonVariant.Secondary)
    PoolButton(
        "Вернуть",
        onClick = {
            viewModel.restoreAthlete(card.athlete.id)
            restoringDelegate.value = false
        },
    )
}

/** Перенос спортсмена к клиенту [other]. */
private fun changeOwnerConfirm(
    viewModel: AdminViewModel,
    card: AthleteCard,
    movingDelegate: MutableState<Boolean>,
    other: ClientRow,
): Unit {
    // The dialog closes right after the request is sent, whether or not the move succeeds.
    viewModel.changeOwner(card.athlete.id, other)
    movingDelegate.value = false
}

/** Смена телефона для входа у [parent]; диалог закрывается по завершении. */
private fun changeLoginPhoneConfirm(
    viewModel: AdminViewModel,
    card: AthleteCard,
    parent: FamilyMember,
    changingPhoneDelegate: MutableState<Boolean>,
    phone: String,
): Unit {
    // The flag is cleared only inside the completion callback, so the dialog stays open while the
    // request runs and shows state.loginPhoneError if it fails.
    viewModel.changeLoginPhone(card.athlete.id, parent.id, phone) {
        changingPhoneDelegate.value = false
    }
}

/** Закрыть диалог смены телефона и сбросить ошибку. */
private fun clearLoginPhoneErrorAction(viewModel: AdminViewModel, changingPhoneDelegate: MutableState<Boolean>): Unit {
    // Closing also clears the stored error, so the next time the dialog opens it starts without
    // the old message.
    changingPhoneDelegate.value = false
    viewModel.clearLoginPhoneError()
}

/** Карточка ученика: одним взглядом — контакт, абонемент, справка, анкета. */
@Composable
private fun LazyItemScope.athleteCardItem(
    card: AthleteCard,
    subText: String, subBad: Boolean,
    sold: SoldSubscription?,
    certText: String, certAlarm: Boolean,
    viewModel: AdminViewModel,
    pending: PendingRequest?, group: CardGroup?,
) {
    // Rows come in a fixed order: contact, family, subscription, certificate, sick-leave make-ups,
    // questionnaire, photo consent, then the pending request. Rows with nothing to show are
    // skipped instead of left blank.
    val athlete = card.athlete

    // Контакт
    val contact = athlete.contactName?.takeIf { it.isNotBlank() } ?: "не указан"
    LabeledRow("Родитель", contact,
        value2 = athlete.contactPhone?.let { formatPhone(it) })

    // Семья — «за второго»
    val family = familyNote(card.family)
    // The family row appears only when familyNote returns text for card.family.
    if (family != null) {
        LabeledRow("Семья", family,
            value2 = "цена «за второго» — по всем детям семьи")
    }

    // The second line appears only when a sale for this athlete was recorded in state.sold, and it
    // shows the amount through money().
    LabeledRow("Абонемент", subText,
        valueColor = if (subBad) magenta700 else ink,
        mono = true,
        value2 = sold?.let { "оформлен сегодня · ${money(it.amount)}" })

    LabeledRow("Справка", certText,
        valueColor = if (certAlarm) magenta700 else ink,
        mono = true)

    // Больничные отработки
    card.sickMakeup?.let { sm ->
        val sickLine = sickMakeupLines(sm) ?: return@let
        // Free make-ups still to use are shown in cyan and in a monospace font. With zero free the
        // row stays plain.
        val pendingFree = sm.free > 0
        LabeledRow("Больничные", sickLine.first,
            valueColor = if (pendingFree) cyan700 else ink,
            mono = pendingFree, value2 = sickLine.second)
    }

    // Ученика внесли вручную — анкета может быть заполнена не до конца
    val anketaIncomplete = needsAnketa(athlete.manual, athlete.anketaMissing)
    if (anketaIncomplete) {
        // Gives " Внесён: name." with a leading space, or an empty string when the author is
        // unknown, so the sentence it is appended to ends cleanly either way.
        val who = addedByCaption(athlete.addedBy, genitive = true)
            ?.let { " $it." }.orEmpty()
        LabeledRow("Анкета", "не заполнена",
            modifier = Modifier.background(magenta100),
            valueColor = magenta700, mono = true,
            value2 = "не хватает: ${athlete.anketaMissing.joinToString(", ")}. " +
                "Ребёнка внесли вручную — анкету при записи до конца не заполнили.$who")
    } else if (athlete.manual) {
        addedByCaption(athlete.addedBy, genitive = true)
            ?.let { LabeledRow("Анкета", "заполнена", value2 = "$it.") }
    }

    // Согласие на фото/видео
    PhotoConsentRow(athlete.photoConsent) { viewModel.setPhotoConsent(card.athlete.id, it) }

    // Ожидающая заявка — видно в карточке, а не только в «Заявках»
    if (pending != null) {
        // "Перевод" is used only for a transfer-kind request on an athlete who already has a
        // group. Any other combination reads as joining the requested group.
        val where = when {
            pending.kind == "transfer" && group != null -> "перевод в «${pending.group}»"
            else -> "в группу «${pending.group}»"
        }
        LabeledRow("Заявка", "$where ждёт решения", valueColor = cyan700, mono = true,
            value2 = "одобрить или отклонить — в «Заявках»")
    }

}

// Month rows of an athlete card: visits, payment and certificate.
@Composable
private fun CardMonthRows(card: AthleteCard, month: ClientMonth, onReview: Boolean, quiet: Boolean = false) {
    // A subscription counts for month "yyyy-MM" when it starts on or before "yyyy-MM-31" and ends
    // on or after "yyyy-MM-01". Because only strings are compared, the -31 bound works for shorter
    // months too. Canceled subscriptions are skipped.
    val subs = card.subscriptions.filter {
        it.status != "canceled" && it.validFrom <= "${month.month}-31" && it.validTo >= "${month.month}-01"
    }
    // The latest end among the subscriptions overlapping this month, used only in the text for an
    // expired subscription.
    val subTo = subs.maxOfOrNull { it.validTo }
    Column(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = poolScreenPadding)) {
            SectionKicker(monthTitle("${month.month}-01"))
        }
        LabeledRow("Посещения", visitsText(month))
        // quiet turns off the magenta warning colour but leaves the text as it is. Unpaid and
        // disputed months are the ones coloured.
        LabeledRow("Оплата", payText(month, subTo, onReview), valueColor = if (payBad(month) && !quiet) magenta700 else ink)
        // Mirrors certMonthText: a missing certificate is coloured only when one is required. A
        // null certRequired counts as required.
        LabeledRow("Справка", certMonthText(month), valueColor = if (month.certState != "valid" && month.certRequired != false && !quiet) magenta700 else ink)
    }
}

/** Formats an archive date, appending the year when it differs from the current one. */
private fun archivedOn(value: String): String {
    // The year is taken as the first four characters of the poolDate result and compared with the
    // first four characters of today(). The suffix is added only when they differ, and not when
    // poolDate returns null.
    val date = poolDate(value)
    val year = date?.take(4)
    return formatDate(value) + if (year != null && year != today().take(4)) " $year" else ""
}

@Composable
private fun TransferDialog(
    athlete: String,
    current: String?,
    birthYear: Int?,
    groups: List<Group>,
    onPick: (Group) -> Unit,
    onClose: () -> Unit,
) {
    // The search text lives here and is passed as a MutableState to the content overload, which
    // writes into it.
    val query = remember { mutableStateOf("") }
    // Groups whose birth years include the athlete's are listed first
    val recommendTo: (Group) -> Boolean = remember(birthYear) {
        { grp -> birthYear != null && grp.birthYears?.contains(birthYear) == true }
    }
    // Inactive groups and the current group are never offered. The query matches either the group
    // name or the coach name, and a group without a coach matches against an empty string.
    val candidates = groups
        .filter { it.active && it.id != current }
        .filter {
            // A blank query keeps every active group other than the current one.
            query.value.isBlank() || it.name.containsFolded(query.value) ||
                (it.coachName ?: "").containsFolded(query.value)
        }
        .sortedByDescending(recommendTo)
    // With no current group the athlete is being enrolled, not transferred, so the title changes.
    val title = if (current == null) "В какую группу" else "Перевести в группу"
    PoolDialog(
        title = title,
        onDismiss = onClose,
        actionsContent = {
            PoolButton(text = "Закрыть", onClick = onClose, variant = PoolButtonVariant.Secondary)
        },
    ) {
        // Same name, different overload: this calls the ColumnScope version with the already
        // filtered and sorted list, plus the full list, which is used only for the empty-state
        // message.
        TransferDialog(athlete, birthYear, query, candidates, groups, onPick, recommendTo)
    }
}

/**
 * Checks run in order. With held 8, attended 3 and the month still running, the text is "3 из 8 ·
 * месяц идёт". A running month with nothing attended yet reads "ещё не ходил". A month with no
 * sessions held shows a dash.
 */
private fun visitsText(month: ClientMonth): String = when {
    month.held == 0 -> "—"
    month.attended == 0 && month.current -> "ещё не ходил"
    else -> "${month.attended} из ${month.held}" + if (month.current) " · месяц идёт" else ""
}

/**
 * The dispute and check-under-review suffixes are built once and added to each branch. The paid
 * branch adds only the dispute, so a paid month never shows the review suffix.
 */
private fun payText(
    month: ClientMonth,
    subTo: String?,
    onReview: Boolean,
): String {
    val dispute = if (month.disputeOpen) " · оспорена" else ""
    val review = if (onReview) " · чек на проверке" else ""
    // Unknown or null statuses fall into the else branch. That branch shows the billed amount when
    // a bill exists, or "оплата не начата" otherwise.
    return when (month.paidStatus) {
        // Если абонемент не продлён, показываем срок действия (если задан).
        "expired" -> {
            // The expired text names the end date of the latest overlapping subscription and the
            // billed amount when each is present. Missing parts are simply left out.
            val until = subTo?.let { " " + formatDate(it) }.orEmpty()
            val amount = month.billed?.let { " · квитанция ${money(it)}" }.orEmpty()
            "абонемент истёк$until$amount$dispute$review"
        }
        "paid" -> listOfNotNull(
            month.paidOn?.let { "оплачено ${formatDate(it)}" } ?: "оплачено",
            month.paidAmount?.let(::money),
        ).joinToString(" · ") + dispute
        "waiting" -> "квитанция ${month.billed?.let { money(it) + " " }.orEmpty()}" +
            "ждёт оплаты$dispute$review"
        else -> (month.billed?.let { "квитанция ${money(it)}" } ?: "оплата не начата") +
            dispute + review
    }
}

/** Платёж не закрыт: статус не «оплачено» или открыт спор. */
private fun payBad(month: ClientMonth): Boolean = month.paidStatus != "paid" || month.disputeOpen

/**
 * The "not needed (12+)" text replaces only a non-valid state. A valid certificate is still
 * reported even when none is required.
 */
private fun certMonthText(month: ClientMonth): String =
    if (month.certState != "valid" && month.certRequired == false) {
        "энтеробиоз не нужен (12+)"
    } else {
        certMonthStateText(month)
    }

/**
 * Any state other than "valid" or "expired", including null, reads as having no certificate.
 */
private fun certMonthStateText(month: ClientMonth): String = when (month.certState) {
    "valid" -> month.certValidTo?.let { "энтеробиоз до ${formatDate(it)}" } ?: "энтеробиоз в порядке"
    "expired" -> month.certValidTo?.let { "справка истекла ${formatDate(it)}" } ?: "справка истекла"
    else -> "справки нет"
}

/** Простая квадратная кнопка с иконкой. */
@Composable
private fun SquareIconButton(icon: DrawableResource, description: String, onClick: () -> Unit) {
    // A 40 dp bordered square with a 20 dp icon. Clipping comes before clickable, so the click
    // ripple stays within the rounded corners.
    val shape = RoundedCornerShape(poolCornerSmall)
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(shape)
            .border(1.dp, divider, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = description,
            modifier = Modifier.size(20.dp),
            tint = ink,
        )
    }
}

// Row that shows the photo-consent state and the buttons to change it.
@Composable
private fun PhotoConsentRow(allowed: Boolean?, onSet: (Boolean) -> Unit) {
    // Uses the same 96 dp label column and 14 dp gap as LabeledRow so it lines up with the other
    // card rows.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("Съёмка", color = neutral700, fontSize = 13.sp, lineHeight = 17.sp,
            modifier = Modifier.width(96.dp).padding(top = 2.dp))
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // Three states map one to one to text and status: true is allowed, false is refused,
            // null means not asked.
            Tag(
                text = when (allowed) { true -> "съёмка разрешена"; false -> "отказ от съёмки"; null -> "не спрашивали" },
                status = when (allowed) { true -> RowStatus.Ok; false -> RowStatus.Crit; null -> RowStatus.Wait },
            )
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The button for the current answer is disabled. When nothing has been recorded
                // (null), both are enabled.
                PoolButton(text = "Разрешена", onClick = { onSet(true) }, variant = PoolButtonVariant.Ghost, enabled = allowed != true, grow = true)
                PoolButton(text = "Отказ", onClick = { onSet(false) }, variant = PoolButtonVariant.Ghost, enabled = allowed != false, grow = true)
            }
            Text("Со слов родителя. Тренер увидит эту отметку, когда будет отправлять фото.",
                color = neutral700, fontSize = 12.5.sp, lineHeight = 16.sp,
                modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/**
 * The edit-athlete dialog with a single combined name field.
 *
 * The field takes "Фамилия Имя Отчество" as one string; on save it is
 * split on whitespace and carried as three values: the first word is the last
 * name, the second the first name, and any remaining words the middle name
 * (so a 4-part name keeps its extra parts in the middle-name field).
 * Defaults pre-fill with the current name/year.
 */
@Composable
private fun EditAthleteDialog(
    name: String,
    birthYear: Int?,
    onSave: (last: String, first: String, middle: String, birthYear: Int?) -> Unit,
    onClose: () -> Unit,
) {
    // State is remembered without keys, so a new name or year passed in while the dialog is open
    // does not overwrite what the user is typing.
    var fio by remember { mutableStateOf(name) }
    var year by remember { mutableStateOf(birthYear?.toString().orEmpty()) }
    // Leading, trailing and repeated spaces are dropped before splitting, so the count of words is
    // what decides whether saving is allowed.
    val parts = fio.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    // An empty year is accepted and saved as null. Otherwise the number must be in 1920..2100, and
    // the field filter below limits input to four digits.
    val yearOk = year.isBlank() || year.toIntOrNull()?.let { it in 1920..2100 } == true
    PoolDialog(
        title = "Карточка ребёнка", onClose = onClose,
        buttons = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                "Сохранить",
                {
                    onSave(
                        parts.getOrElse(0) { "" }, // last name — first word
                        parts.getOrElse(1) { "" }, // first name — second word
                        parts.drop(2).joinToString(" "), // middle name — any remaining words
                        year.toIntOrNull(),
                    )
                },
                enabled = parts.size >= 2 && yearOk,
            )
        },
    ) {
        // Every keystroke writes fio, which recomputes parts and the save button's enabled state
        // on the next recomposition.
        PoolField(fio, { fio = it }, "Фамилия, имя, отчество")
        Spacer(Modifier.height(12.dp))
        PoolField(
            year, { year = it.filter(Char::isDigit).take(4) }, "Год рождения",
            keyboardType = KeyboardType.Number,
        )
    }
}

@Composable
fun LoginPhoneDialog(
    who: String,
    current: String,
    family: Boolean,
    busy: Boolean,
    error: String?,
    onSave: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Holds only digits. Starting from the current number lets the user edit it instead of typing
    // it again.
    var rawD by remember { mutableStateOf(phoneDigits(current)) }
    // Both numbers are compared in server form, so differences in format alone do not count as a
    // new number. While they match, a hint is shown and "Сменить" is locked.
    val same = phoneForServer(rawD) == phoneForServer(phoneDigits(current))
    PoolDialog(
        title = "Сменить номер входа",
        onDismiss = onClose,
        body = {
            // The body scrolls on its own so the buttons stay visible on small screens
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                Text(
                    buildList {
                        // The sentence about the current number is left out when no number is set.
                        // The family note is added only when the card has other family members.
                        if (current.isNotBlank()) add("Сейчас входит с номером ${formatPhone(current)}.")
                        add("После смены кабинет и приложение откроются только с новым номером, пароль прежний.")
                        if (family) add("Номер меняется у одного взрослого — у остальных взрослых семьи свои номера.")
                    }.joinToString(" "),
                    fontSize = 14.sp, lineHeight = 19.sp, color = ink,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Человек выйдет из кабинета и приложения на всех устройствах — скажите ему новый номер. " +
                        "Если номер держит пустая учётка (без детей, оплат и заявок), она закроется сама, и номер перейдёт сюда.",
                    fontSize = 13.5.sp, lineHeight = 18.sp, color = neutral700,
                )
                Spacer(Modifier.height(12.dp))
                // Input is locked while the change runs, so the number sent cannot change
                // mid-request.
                PhoneField(rawD, { rawD = it }, label = "Новый номер", supportingText = if (same) "Это и есть нынешний номер" else null, enabled = !busy)
                // The error comes from the view model and is shown until clearLoginPhoneError runs
                // when the dialog is closed.
                if (!error.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(error, color = magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
                }
            }
        },
        buttons = {
            PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary, enabled = !busy)
            PoolButton(
                "Сменить", { onSave(phoneForServer(rawD)) },
                enabled = !busy && phoneComplete(rawD) && !same,
            )
        },
    )
}

/**
 * Лента карточки клиента: шапка, сводка, строка действий, начало занятий,
 * месяцы без квитанции, месяцы клиента (или абонементы, если месяцев нет)
 * и блок действий владельца в конце списка.
 */
@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.athleteCardContent(
    gaps: List<String>,
    card: AthleteCard,
    meta: String,
    viewModel: AdminViewModel,
    subText: String,
    subBad: Boolean,
    sold: SoldSubscription?,
    certText: String?,
    certAlarm: Boolean,
    pending: PendingRequest?,
    group: CardGroup?,
    transferring: MutableState<Boolean>,
    documents: MutableState<Boolean>,
    writing: MutableState<Boolean>,
    state: State<AdminState>,
    schoolYear: String,
    onReview: (ClientMonth) -> Boolean,
    parent: FamilyMember?,
    canRevoke: Boolean,
    editing: MutableState<Boolean>,
    linking: MutableState<Boolean>,
    unlinking: MutableState<Boolean>,
    moving: MutableState<Boolean>,
    resetting: MutableState<Boolean>,
    changingPhone: MutableState<Boolean>,
    revoking: MutableState<Boolean>,
    clearingHistory: MutableState<Boolean>,
    archiving: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
) {
    // The header's back action calls closeCard. A blank meta line is passed as null instead of an
    // empty subtitle.
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(
                card.athlete.name,
                meta.takeIf { it.isNotBlank() },
                viewModel::closeCard,
                titleMaxLines = 2,
            )
            // AdminNotes reads state.value when this item is composed, so it follows the latest
            // state without a new parameter.
            AdminNotes(state.value, viewModel)
        }
    }
    item {
        // A null certText becomes an empty string here. AthleteCardScreen always passes a non-null
        // text.
        athleteCardItem(card, subText, subBad, sold, certText.orEmpty(), certAlarm, viewModel, pending, group)
    }
    item {
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = PoolScreenPadding, top = 14.dp, end = PoolScreenPadding),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Selling goes through the view model. AthleteCardScreen swaps in
            // SellSubscriptionScreen when state.sheetOpen is set and the athlete is not archived.
            PoolButton("Продать абонемент", viewModel::openSell)
            PoolButton(
                if (card.groups.isEmpty()) "В группу" else "Перевести в группу",
                { transferring.value = true },
                PoolButtonVariant.Secondary,
            )
            PoolButton("Анкета", { documents.value = true }, PoolButtonVariant.Secondary)
            PoolButton("Написать", { writing.value = true }, PoolButtonVariant.Secondary)
            card.athlete.contactPhone?.let { phone ->
                // Набор номера: в ссылку уходят только цифры.
                SquareIconButton(Res.drawable.ic_phone, "Позвонить", {
                    // Formatting characters are dropped and a "+" is put in front of the remaining
                    // digits, so the stored digits must already hold the country code.
                    openUrl("tel:+" + phone.filter { it.isDigit() })
                })
            }
        }
    }
    // The start-date row appears only when the view model has start-date data and the athlete is
    // in a group.
    state.value.cardStartDate?.takeIf { card.groups.isNotEmpty() }?.let { start ->
        item {
            // A month-only date is shown as the capitalised month title. A full date is shown
            // through formatDate followed by its first four characters as the year. A missing date
            // reads "не указано".
            val shown = start.date?.let { d ->
                if (start.monthOnly) {
                    monthTitle(d).replaceFirstChar { it.uppercase() }
                } else {
                    formatDate(d) + " " + d.take(4)
                }
            } ?: "не указано"
            Row(
                modifier = Modifier.padding(start = PoolScreenPadding, top = 14.dp, end = PoolScreenPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Начало занятий: $shown",
                    Modifier.weight(1f),
                    color = Ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.width(8.dp))
                // Locked while a save is running or while the start-date dialog is already open,
                // so a second request cannot be opened on top.
                PoolButton(
                    "Изменить",
                    viewModel::askStartDate,
                    PoolButtonVariant.Secondary,
                    enabled = !state.value.startDateBusy && state.value.startDateAsk == null,
                    compact = true,
                )
            }
        }
    }
    // gaps is empty unless AthleteCardScreen found first-month facts for an athlete in a group, so
    // this notice is tied to the same condition.
    if (gaps.isNotEmpty()) {
        item {
            Column(Modifier.padding(start = PoolScreenPadding, top = 14.dp, end = PoolScreenPadding)) {
                Text(
                    "Нет квитанции за ${monthWords(gaps)}. Если ребёнок тогда уже ходил — выставьте: " +
                        "месяцы учебного года $schoolYear, с 1 сентября.",
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Locked while any first-month dialog is open. maxLines lets the long label wrap
                // to two lines.
                PoolButton(
                    "Ходил раньше — выставить квитанцию",
                    viewModel::askCardFirstMonth,
                    PoolButtonVariant.Secondary,
                    enabled = state.value.firstMonth == null,
                    maxLines = 2,
                )
            }
        }
    }
    // Each month is keyed by its "yyyy-MM" string, so two entries for the same month would break
    // the list.
    items(card.months, key = { it.month }) { month ->
        CardMonthRows(card, month, onReview(month))
    }
    // Без месяцев клиента показываются его абонементы.
    if (card.months.isEmpty() && card.subscriptions.isNotEmpty()) {
        item { SubscriptionsTitle() }
        items(card.subscriptions, key = { it.id }) { subscription ->
            SubscriptionRow(subscription)
        }
    }
    item {
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = PoolScreenPadding, top = 22.dp, end = 10.dp, bottom = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // All owner buttons share this FlowRow, so they wrap onto more lines on narrow
            // screens.
            OwnerActions(
                parent,
                card,
                viewModel,
                canRevoke,
                editing,
                linking,
                unlinking,
                moving,
                state,
                resetting,
                changingPhone,
                revoking,
                clearingHistory,
                archiving,
                restoring,
            )
        }
    }
}

/** Содержимое диалога перевода спортсмена: пояснение, поле поиска и список найденных групп. */
@Composable
private fun ColumnScope.TransferDialog(
    athlete: String,
    birthYear: Int?,
    query: MutableState<String>,
    found: List<Group>,
    groups: List<Group>,
    onPick: (Group) -> Unit,
    fits: (Group) -> Boolean,
) {
    // The birth year is appended only when known.
    Text(
        "$athlete${birthYear?.let { ", $it г. р." }.orEmpty()}. Запись в новую группу закрывает прежнюю — " +
            "будущие тренировки перейдут за ней.",
        color = neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
    )
    Spacer(Modifier.height(10.dp))
    // The remembered callback writes into the query state owned by the caller, so typing refilters
    // the list in the outer TransferDialog.
    PoolField(query.value, remember { { query.value = it } }, "Название или тренер")
    Spacer(Modifier.height(6.dp))
    // The result list is limited to 300 dp and scrolls by itself, so a long list does not push the
    // dialog's buttons off screen.
    Column(
        Modifier
            .heightIn(max = 300.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // With no groups loaded at all the text says they have not loaded yet. Otherwise it says
        // that nothing matched the query.
        if (found.isEmpty()) {
            Text(
                if (groups.isEmpty()) "Группы ещё не загрузились" else "Ничего не нашлось",
                color = neutral700, fontSize = 14.sp, lineHeight = 19.sp,
            )
        }
        // A group with zero or fewer free places is still listed, greyed out, with "мест нет", but
        // it gets no click handler.
        found.forEach { g ->
            val full = g.free <= 0
            // Only groups with free places can be picked
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(if (full) Modifier else Modifier.clickable { onPick(g) })
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(g.name, color = if (full) neutral700 else ink, fontSize = 15.sp, lineHeight = 20.sp)
                    Text(
                        listOfNotNull(
                            g.coachName?.takeIf { it.isNotBlank() } ?: "тренер не назначен",
                            g.birthYears?.takeIf { it.isNotEmpty() }?.joinToString(", ")?.let { "$it г. р." },
                            if (full) "мест нет" else "свободно ${g.free}",
                        ).joinToString(" · "),
                        color = if (full) magenta700 else neutral700,
                        fontSize = 13.sp, lineHeight = 17.sp,
                    )
                }
                // The "по возрасту" badge uses the same test that sorted the list, so badged
                // groups appear first.
                if (fits(g)) {
                    Spacer(Modifier.width(8.dp))
                    Text("по возрасту", color = cyan700, fontSize = 12.5.sp, lineHeight = 16.sp)
                }
            }
        }
    }
}

/** Строка карточки: подпись слева, значение (и пояснение под ним) справа. */
@Composable
private fun LabeledRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = ink,
    mono: Boolean = false,
    value2: String? = null,
) {
    // The caller's modifier is applied before the padding, so a background such as the
    // questionnaire warning fills the whole padded row.
    Row(modifier.fillMaxWidth().padding(horizontal = poolScreenPadding, vertical = 7.dp), verticalAlignment = Alignment.Top) {
        // The fixed 96 dp label column keeps the values of every row aligned.
        Text(label, color = neutral700, fontSize = 13.sp, lineHeight = 17.sp, modifier = Modifier.width(96.dp).padding(top = 2.dp))
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // mono switches only the font family. Colour comes from valueColor.
            Text(value, color = valueColor, fontSize = 15.sp, lineHeight = 20.sp, fontFamily = if (mono) FontFamily.Monospace else null)
            value2?.let { Text(it, color = neutral700, fontSize = 13.sp, lineHeight = 17.sp) }
        }
    }
}

/** Анкета ребёнка, внесённого вручную, не полна, пока в ней чего-то не хватает. */
private fun needsAnketa(manual: Boolean, missing: List<String>): Boolean = manual && missing.isNotEmpty()

/** «внёс тренер Смирнов» — кто завёл ребёнка вручную; null, если неизвестно. */
private fun addedByCaption(addedBy: AddedBy?, genitive: Boolean): String? {
    // A blank name counts as unknown and gives null, so callers drop the whole caption.
    val name = addedBy?.name?.takeIf { it.isNotBlank() } ?: return null
    // Both callers on this screen pass genitive = true.
    return if (genitive) "Внесён: $name" else name
}

/** «сентябрь, октябрь» — месяцы «yyyy-MM» словами. */
private fun monthWords(months: List<String>): String = months.joinToString(", ") { monthTitle("$it-01") }

/** Письмо родителю из карточки. */
@Composable
private fun MessageDialog(onSend: (String) -> Unit, onClose: () -> Unit) {
    // The text lives only as long as the dialog, so closing it or sending discards what was typed.
    var text by remember { mutableStateOf("") }
    // Sending requires non-blank text, then calls onSend and closes the dialog in the same click.
    PoolDialog("Написать родителю", onClose, actions = {
        PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
        PoolButton("Отправить", { onSend(text); onClose() }, enabled = text.isNotBlank())
    }) { PoolField(text, { text = it }, placeholder = "Сообщение", singleLine = false) }
}

/** Группа не подходит по возрасту: записать всё равно или отменить. */
@Composable
private fun AgeConflictDialog(conflict: AgeConflict, onConfirm: () -> Unit, onClose: () -> Unit) {
    // Confirm calls onConfirm only and does not close this dialog itself. It disappears only when
    // state.ageConflict is cleared.
    PoolDialog("Не тот возраст", onClose, actions = {
        PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
        PoolButton("Записать всё равно", onConfirm)
    }) { Text(conflict.message, color = ink, fontSize = 14.sp, lineHeight = 19.sp) }
}

/** Кнопки действий с учётной записью и карточкой: семья, пароль, номер входа, допуск, история, архив. */
@Composable
private fun OwnerActions(
    parent: FamilyMember?,
    card: AthleteCard,
    viewModel: AdminViewModel,
    canRevoke: Boolean,
    editing: MutableState<Boolean>,
    linking: MutableState<Boolean>,
    unlinking: MutableState<Boolean>,
    moving: MutableState<Boolean>,
    state: State<AdminState>,
    resetting: MutableState<Boolean>,
    changingPhone: MutableState<Boolean>,
    revoking: MutableState<Boolean>,
    clearingHistory: MutableState<Boolean>,
    archiving: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
) {
    // Editing the athlete is always offered. The next group of buttons needs a parent account.
    PoolButton("Изменить", { editing.value = true }, PoolButtonVariant.Secondary, compact = true)
    if (parent != null) {
        PoolButton("Одна семья с…", { linking.value = true }, PoolButtonVariant.Secondary, compact = true)
        // Unlinking is offered only when the card lists family members.
        if (card.family.isNotEmpty()) PoolButton("Разъединить семью", { unlinking.value = true }, PoolButtonVariant.Secondary, compact = true)
        PoolButton("Перенести к другому родителю", { moving.value = true }, PoolButtonVariant.Secondary, compact = true)
        // Locked while a reset is running, the same check as the confirm button in
        // ResetPasswordButtons.
        PoolButton("Сбросить пароль", { resetting.value = true }, PoolButtonVariant.Secondary, compact = true, enabled = !state.value.resettingPassword)
        PoolButton("Номер для входа", { changingPhone.value = true }, PoolButtonVariant.Secondary, compact = true)
    }
    // canRevoke comes from cleared, or from a current certificate when cleared is null.
    if (canRevoke) PoolButton("Снять допуск", { revoking.value = true }, PoolButtonVariant.Ghost, compact = true)
    PoolButton("Очистить историю", { clearingHistory.value = true }, PoolButtonVariant.Ghost, destructive = true, compact = true)
    // Exactly one of restore or archive is shown, chosen by whether archivedAt is set.
    if (card.athlete.archivedAt != null) PoolButton("Вернуть из архива", { restoring.value = true }, PoolButtonVariant.Secondary, compact = true)
    else PoolButton("Убрать из бассейна", { archiving.value = true }, PoolButtonVariant.Ghost, destructive = true, compact = true)
}

@Composable
private fun SubscriptionsTitle() = SectionKicker("Абонементы", Modifier.padding(horizontal = poolScreenPadding))

/**
 * The label column shows the start date, and the second line shows the raw status string as the
 * server sends it.
 */
@Composable
private fun SubscriptionRow(subscription: CardSubscription) =
    LabeledRow(formatDate(subscription.validFrom), "до ${formatDate(subscription.validTo)}", value2 = subscription.status)

